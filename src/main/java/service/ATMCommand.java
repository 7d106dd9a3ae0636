/*
 * Parses a text script of device commands, each written as "command%%%expected answer" and
 * separated by "^^^", into a list of command and answer pairs.
 */
package service;

import java.io.IOException;
import java.util.ArrayList;

public class ATMCommand {
	
	/**
	 * Escaped because String.split takes a regex and "^" is a regex metacharacter.
	 */
	public static final String comSeparator = "\\^\\^\\^";
	
	public String command;
	public String okAnswer;
	
	public static final String ansSeparator = "%%%";
	
	private ATMCommand(String line) throws IOException {
		String[] parsed = line.split(ansSeparator);
		if(parsed.length != 2)
			throw new IOException("ATMCommand: wrong format");
		// A carriage return is appended, so "AT%%%OK" gives command "AT\r" and okAnswer "OK"; a
		// piece without exactly one "%%%" throws.
		command = parsed[0]+"\r";
		okAnswer = parsed[1];
	}

	@SuppressWarnings("rawtypes")
	public static ArrayList getCommandsFromString(String s) throws IOException {
		if(!s.contains(ansSeparator))
			throw new IOException("ATMCommand: wrong format");
		String[] commandsSplit = s.split(comSeparator);
		ArrayList<ATMCommand> ret = new ArrayList<ATMCommand>(commandsSplit.length);
		for(int i = 0; i < commandsSplit.length; i++)
			ret.add(new ATMCommand(commandsSplit[i]));
		return ret;
	}
	
}
