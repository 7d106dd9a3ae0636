/*
 * Holds one queued device command: its bytes, attempt count, interrupt flag, queue time, id and
 * encVer, each set once by the constructor.
 */
package service;

public class RemoteDevCommand {

	public byte[] command;
	public int attempts;
	public boolean interrupt;
	public long queued;
	public long id;
	public String encVer;
	
	public RemoteDevCommand(byte[] command, int attemps, boolean interrupt, long queued, long id, String encVer) {
		this.command = command;
		this.attempts = attemps;
		this.interrupt = interrupt;
		this.queued = queued;
		this.id = id;
		this.encVer = encVer;
	}
	
}
