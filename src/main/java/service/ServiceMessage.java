/*
 * Carries one typed message between the service and its peers as a Java-serialized object with a
 * type, a length and a byte payload. Static factories build each message type, most encoding their
 * payload as delimited text, and serialize and Deserialize convert to and from bytes. When
 * deserialization fails, Deserialize checks for a plain-text "qa{login=...;pass=...}" request and
 * wraps it as a FOREIGNAUTH message, whose data ForeignService parses. The length field usually
 * equals the payload size, but firmware update and device approval messages store other values
 * there.
 */
package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;

public class ServiceMessage implements Serializable {

	private ServiceMessageType type = null;
	private int length = 0;
	private byte[] data = null;
	
	private static final long serialVersionUID = 7900498409291560597L;
	
	public ServiceMessage() {}
	
	public ServiceMessage(ServiceMessageType type, int length, byte[] data) {
		this.type = type;
		this.length = length;
		this.data = data;
	}
	
	public int getLength() {
		return length;
	}
	
	/**
	 * Joins the first two strings of each entry with "," and separates entries with "!", so
	 * {"1","2"},{"3","4"} gives "1,2!3,4"; the length is the UTF-8 byte count.
	 */
	public static ServiceMessage getGetDevSettings(ArrayList<String[]> attachedDevices) {
		String str = "";
		for(String[] a : attachedDevices)
			str = str.concat(a[0]).concat(",").concat(a[1]).concat("!");
		if(str.length() > 0)
			str = str.substring(0, str.length()-1);
		byte[] buf;
		try {
			buf = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			buf = str.getBytes();
		}
		return new ServiceMessage(ServiceMessageType.GETDEVSETTINGS, buf.length, buf);
	}
	
	public static ServiceMessage getOKResponse() {
		return new ServiceMessage(ServiceMessageType.OK, 0, null);
	}
	
	public static ServiceMessage getGetAvailComs() {
		return new ServiceMessage(ServiceMessageType.GETAVAILCOMS, 0, null);
	}
	
	/**
	 * Reads the array in pairs, so {1,2,3,4} gives "1,2.3,4"; it therefore expects an even number
	 * of elements, and null gives an empty payload.
	 */
	public static ServiceMessage getAvailComs(Integer[] availComs) {
		String buf = "";
		if(availComs != null) {
			for(int i = 0; i < availComs.length; i+=2)
				buf = buf.concat(String.valueOf(availComs[i])).concat(",").concat(String.valueOf(availComs[i+1])).concat(".");
			if(buf.length() > 0)
				buf = buf.substring(0, buf.length()-1);
		}
		return new ServiceMessage(ServiceMessageType.AVAILCOMS, buf.length(), buf.getBytes());
	}
	
	public static ServiceMessage getSendCommand() {
		return new ServiceMessage(ServiceMessageType.SENDCOMMANDS, 0, null);
	}
	
	/**
	 * data must not be null, since its length is read.
	 */
	public static ServiceMessage getAllCommandsMessage(byte[] data) {
		return new ServiceMessage(ServiceMessageType.ALLCOMMANDS, data.length, data);
	}
	
	public static ServiceMessage getRawSmsReport() {
		return new ServiceMessage(ServiceMessageType.RAWSMSREPORT, 0, null);
	}
	
	public static ServiceMessage getRawSmsReportReady() {
		return new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, 0, null);
	}
	
	public static ServiceMessage getGetProgressMessage() {
		return new ServiceMessage(ServiceMessageType.GETSMSPROGRESS, 0, null);
	}
	
	public static ServiceMessage getProgressMessage(int progress) {
		String str = "" + progress;
		return new ServiceMessage(ServiceMessageType.SMSPROGRESS, str.length(), str.getBytes());
	}
	
	public static ServiceMessage getNoModemResponse() {
		return new ServiceMessage(ServiceMessageType.NOMODEM, 0, null);
	}
	
	public static ServiceMessage getErrorFileFormatResponse() {
		return new ServiceMessage(ServiceMessageType.ERRORFILEFORMAT, 0, null);
	}
	
	public static ServiceMessage getGetDelSet() {
		return new ServiceMessage(ServiceMessageType.GETDELSET, 0, null);
	}
	
	/**
	 * Every entry is followed by ";", the last one included, so "a" and "b" give "a;b;".
	 */
	public static ServiceMessage getSetDelSet(LinkedList<String> delset) {
		String str = "";
		for(String s : delset)
			str += (s+";");
		return new ServiceMessage(ServiceMessageType.SETDELSET, str.length(), str.getBytes());
	}
	
	public static ServiceMessage getDelSet(LinkedList<String> delset) {
		String str = "";
		for(String s : delset)
			str += (s+";");
		return new ServiceMessage(ServiceMessageType.DELSET, str.length(), str.getBytes());
	}
	
	/**
	 * Builds "command=parameter;" for each command, then "@@@", then the raw data. The length
	 * holds only the header byte count, so the receiver can tell where the binary data starts.
	 * parameters needs at least as many entries as commands.
	 */
	public static ServiceMessage getFirmwareUpdate(String[] commands, String[] parameters, byte[] data) {
		String str = "";
		for(int i = 0; i < commands.length; i++)
			str += (commands[i]+"="+parameters[i]+";");
		str += "@@@";
		byte[] head = str.getBytes();
		byte[] bF = new byte[head.length+data.length];
		System.arraycopy(head, 0, bF, 0, head.length);
		System.arraycopy(data, 0, bF, head.length, data.length);
		return new ServiceMessage(ServiceMessageType.FIRMWAREUPDATE, head.length, bF);
	}
	
	public static ServiceMessage getCallDevices(String[] imeis) {
		String str = "";
		for(int i = 0; i < imeis.length; i++)
			str += (imeis[i]+";");
		return new ServiceMessage(ServiceMessageType.CALLDEVICES, str.length(), str.getBytes());
	}
	
	public static ServiceMessage getAccessMessage(int access) {
		String str = ""+access;
		return new ServiceMessage(ServiceMessageType.ACCESS, str.length(), str.getBytes());
	}
	
	public static ServiceMessage getAuthorization(String login, String pass) {
		String data = login + "@@@" + pass;
		return new ServiceMessage(ServiceMessageType.AUTHORIZATION, data.length(), data.getBytes());
	}
	
	/**
	 * Payload is "imei=no;" per device, "@@@", "1" or "0" for global, "@@@", then the file bytes
	 * decoded with the default charset.
	 */
	public static ServiceMessage getRemoteSettings(String[] imeis, byte[] file, boolean global, String[] nos) {
		String str = "";
		for(int i = 0; i < imeis.length; i++)
			str += (imeis[i]+"="+nos[i]+";");
		str += "@@@";
		str += (global ? "1" : "0");
		str += "@@@";
		str += new String(file);
		return new ServiceMessage(ServiceMessageType.REMOTESETTINGS, str.length(), str.getBytes());
	}
	
	/**
	 * Each IMEI is followed by "%%%", the last one included.
	 */
	public static ServiceMessage getPDUSMSDevices(ArrayList<String> imeis) {
		String str = "";
		for(int i = 0; i < imeis.size(); i++)
			str += (imeis.get(i)+"%%%");
		return new ServiceMessage(ServiceMessageType.PDUSMSDEVICES, str.length(), str.getBytes());
	}
	
	public static ServiceMessage getSMSDevices(ArrayList<String> imeis, String message) {
		String str = message+"^^^";
		for(int i = 0; i < imeis.size(); i++)
			str += (imeis.get(i)+"%%%");
		// Drops the trailing "%%%", so "hi" with IMEIs 1 and 2 gives "hi^^^1%%%2"; with no IMEIs
		// it drops the "^^^" instead.
		str = str.substring(0, str.length()-3);
		return new ServiceMessage(ServiceMessageType.SMSDEVICES, str.length(), str.getBytes());
	}
	
	public static ServiceMessage getRejectResponse() {
		return new ServiceMessage(ServiceMessageType.REJECT, 0, null);
	}
	
	public static ServiceMessage getNoDataResponse() {
		return new ServiceMessage(ServiceMessageType.NODATA, 0, null);
	}
	
	public static ServiceMessage getNewList() {
		return new ServiceMessage(ServiceMessageType.NEW, 0, null);
	}
	
	public static ServiceMessage getDeviceApproved(String phone2, String phone, String newImei, boolean newSimNum, String protocol, boolean enabled) {
		// Length counts only phone2, one separator and newImei, so 11 + 1 + 15 = 27, not the whole
		// payload.
		int len = phone2.length() + 1 + newImei.length();
		// Flags are sent as "+" or "-", and the record ends with ";\n".
		String str = phone2 + ";" + phone + ";" + newImei + ";" + (newSimNum ? "+" : "-") + ";" + protocol + ";" + (enabled ? "+" : "-") + ";\n";
		return new ServiceMessage(ServiceMessageType.ADDNEW, len, str.getBytes());
	}
	
	public static ServiceMessage getDeviceRejected(String imei) {
		return new ServiceMessage(ServiceMessageType.REJECTNEW, imei.length(), imei.getBytes());
	}
	
	public static ServiceMessage getCallReportReady() {
		return new ServiceMessage(ServiceMessageType.CALLREPORTREADY, 0, null);
	}
	
	public static ServiceMessage getUpdReportReady() {
		return new ServiceMessage(ServiceMessageType.UPDREPORTREADY, 0, null);
	}
	
	public static ServiceMessage getSettingsReportReady() {
		return new ServiceMessage(ServiceMessageType.SETTINGSREPORTREADY, 0, null);
	}
	
	public static ServiceMessage getSMSReportReady() {
		return new ServiceMessage(ServiceMessageType.SMSREPORTREADY, 0, null);
	}
	
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(this);
		// Flushing pushes the stream's buffered data into bos before its bytes are taken.
		out.flush();
		return bos.toByteArray();
	}
	
	public static ServiceMessage Deserialize(byte[] buffer) throws IOException, ClassNotFoundException {
		try {
			try(ByteArrayInputStream bis = new ByteArrayInputStream(buffer)) {
				try(ObjectInputStream in = new ObjectInputStream(bis)) {
					// Only a ServiceMessage, its type and its byte array are read from the peer.
					in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*"));
					return (ServiceMessage)in.readObject();
				}
			}
		} catch(Exception ex) {
			// The original exception is rethrown unless the bytes form a foreign authorization
			// request, which arrives as plain text rather than a serialized object.
			if(!isForeignAuth(buffer)) throw ex;
			else return new ServiceMessage(ServiceMessageType.FOREIGNAUTH, buffer.length, buffer);
		}
	}
	
	public byte[] getData() {
		return data;
	}
	
	public ServiceMessageType getType() {
		return type;
	}
	
	/**
	 * True only for UTF-8 text that starts with "qa{", ends with "}" and contains both "login="
	 * and "pass=".
	 */
	private static boolean isForeignAuth(byte[] message) {
		String msg;
		try {
			msg = new String(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		if(msg.startsWith("qa{") && msg.contains("login=") && msg.contains("pass=") && msg.endsWith("}"))
			return true;
		return false;
	}
}
