package vk.dkondratyev.android;

/**
 * Класс-обертка над incoming сообщением. Содержит в себе информацию из long poll, которая относится к оному
 * */
public class LongPollMessage 
{
	public StaticClass.ChatMessage message = null; //само сообщение
	/**
	 * Long-poll ts this message came with; toString prints only this value.
	 */
	public long ts;
	Type type;
	
	@Override
	public String toString()
	{
		return "" + ts;
	}
	
	public enum Type { INCOMINGMESSAGE, USERSTATUS }
}
