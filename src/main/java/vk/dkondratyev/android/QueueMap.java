package vk.dkondratyev.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps its entries in the order they were used. Built with a maximum size, it drops
 * the oldest entry once it holds more; built without one, it keeps everything.
 * Not synchronized: callers lock it themselves.
 */
public class QueueMap<K, V> extends LinkedHashMap<K, V>
	{
	private static final long serialVersionUID = 1L;
	
	private final int maxSize;
	
	public QueueMap()
	  {
	  this(0);
	  }
	
	public QueueMap(int maxSize)
	  {
	  super(16, 0.75f, true);
	  this.maxSize = maxSize;
	  }
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	  {
	  return maxSize > 0 && size() > maxSize;
	  }
	}
