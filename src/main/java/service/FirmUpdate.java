/*
 * Prepares firmware for transfer by cutting it into length-prefixed, CR-terminated pages followed
 * by a boot end command. An instance holds those pages and the time in milliseconds it was
 * created, and two static maps are shared by all instances.
 */
package service;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class FirmUpdate {

	public ArrayList<byte[]> firmPages;
	public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<String, String>();
	public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
	public long queued;
	
	public FirmUpdate(ArrayList<byte[]> firmPages) {
		this.firmPages = firmPages;
		queued = (new Date()).getTime();
	}
	
	// Splits the firmware into 1024-byte pages, each prefixed with its 4-digit length and terminated by CR
	public static ArrayList<byte[]> cutToPages(byte[] firmware) {
		ArrayList<byte[]> pages = new ArrayList<byte[]>(100);
		// Empty firmware yields one empty page and no boot end command.
		if(firmware.length == 0) {
			pages.add(firmware);
		} else {
			String cmdFormat = padLength(1024);
			// Example: 2500 bytes give ceil(2.44) = 3 pages, so the loop builds two full 1029-byte
			// pages ("1024", 1024 data bytes, "\r").
			int numPages = (int)Math.ceil(firmware.length/(double)1024);
			for(int i = 0; i < numPages-1; i++) {
				byte[] page = new byte[cmdFormat.getBytes().length+1024+"\r".length()];
				System.arraycopy(cmdFormat.getBytes(), 0, page, 0, 4);
				System.arraycopy(firmware, i*1024, page, 4, 1024);
				System.arraycopy("\r".getBytes(), 0, page, 4+1024, "\r".length());
				pages.add(page);
			}
			// For 2500 bytes the last page carries 2500 - 2048 = 452 bytes, so its prefix is
			// "0452" and the page is 457 bytes long.
			String lastLen = padLength(firmware.length-(numPages-1)*1024);
			byte[] page = new byte[lastLen.getBytes().length+firmware.length-(numPages-1)*1024+"\r".length()];
			System.arraycopy(lastLen.getBytes(), 0, page, 0, 4);
			System.arraycopy(firmware, (numPages-1)*1024, page, 4, firmware.length-(numPages-1)*1024);
			System.arraycopy("\r".getBytes(), 0, page, 4+firmware.length-(numPages-1)*1024, "\r".length());
			pages.add(page);
			pages.add("0011at$boot end\r".getBytes());
		}
		return pages;
	}
	
	/**
	 * Left-pads with zeros to four digits, so 7 becomes "0007"; numbers of four or more digits
	 * come back unchanged.
	 */
	private static String padLength(int n) {
		String str = ""+n;
		switch(str.length()) {
		case 1:
			str = "000" + str;
			break;
		case 2:
			str = "00" + str;
			break;
		case 3:
			str = "0" + str;
			break;
		}
		return str;
	}
	
}
