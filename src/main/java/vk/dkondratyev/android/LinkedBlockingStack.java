package vk.dkondratyev.android;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * An unbounded, thread-safe stack: the newest element is taken first, and take() waits for one.
 * Waiting does not hold this object's monitor, so callers may lock on it around put and clear.
 */
public class LinkedBlockingStack<E> extends LinkedBlockingDeque<E>
	{
	private static final long serialVersionUID = 1L;
	
	@Override
	public void put(E e) throws InterruptedException
	  {
	  putFirst(e);
	  }
	
	@Override
	public E take() throws InterruptedException
	  {
	  return takeFirst();
	  }
	}
