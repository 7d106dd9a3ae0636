/*
 * Serves one external client connection on its own thread. run checks the login and password
 * carried in the initial message against DBHelper and answers "aok" or "aerr". It then polls every
 * 100 ms: it reads and answers requests, ends on "goodbye", and pushes device changes and removed
 * IMEIs. The static addDevChanged and addDevGone methods queue those into every thread listed in
 * ServiceThread.foreignThreads, and closeConnection takes the thread off that list.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ForeignService extends Thread {

	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private ServiceMessage message;

	// Each client has its own queues, so every client gets every change.
	private final Map<String, Device> changedDevices = new ConcurrentHashMap<String, Device>(100, 0.75f, 2);
	/**
	 * Guarded by synchronizing on the list itself, both where addDevGone adds and where run sends
	 * and clears.
	 */
	private final ArrayList<String> goneImeis = new ArrayList<String>();
	
	public ForeignService(Socket socket, InputStream input, OutputStream output, ServiceMessage message) {
		this.socket = socket;
		this.input = input;
		this.output = output;
		this.message = message;
	}
	
	public void close() {
		// Interrupting makes the sleep in run throw, so the loop returns.
		this.interrupt();
		closeConnection();
	}
	
	@Override
	public void run() {
		String[] auth;
		try {
			auth = readAuth();
			if(auth == null) {
				System.out.println("no auth data");
				closeConnection();
				return;
			}
			if(!DBHelper.checkUser(auth[0], auth[1])) {
				output.write("aerr".getBytes());
				closeConnection();
				return;
			}
			output.write("aok".getBytes());
			while(true) {
				if(input.available() > 0) {
					byte[] btx = readInput();
					System.out.println("read: " + new String(btx));
					if(btx == null) {
						closeConnection();
						return;
					}
					// Code 2 means the client said goodbye; code 1, an unknown or malformed
					// request, is ignored and serving continues.
					if(handleRequest(btx) == 2) {
						closeConnection();
						return;
					}
				}
				if(!changedDevices.isEmpty()) {
					ArrayList<Device> devices = new ArrayList<Device>();
					for(Map.Entry<String, Device> m : changedDevices.entrySet()) {
						devices.add(m.getValue());
						// The two-argument remove deletes only if the key still maps to this same
						// Device, so a newer change stored meanwhile stays queued for the next
						// pass.
						changedDevices.remove(m.getKey(), m.getValue());
					}
					
					HashMap<String, String> balances = null, signals = null;
					try {
						balances = DBHelper.getAllBalance();
						signals = DBHelper.getAllSignals();
					} catch (SQLException e) {}
					sendDeviceList(devices, balances, signals);
				}
				synchronized(goneImeis) {
					if(!goneImeis.isEmpty()) {
						sendGoneDevices();
						// Clearing inside the same lock as sending keeps an IMEI added by
						// addDevGone from being dropped between the two steps.
						goneImeis.clear();
					}
				}
				try { Thread.sleep(100);
				} catch(InterruptedException ie) { return; }
			}
		} catch(IOException ex) {}
		closeConnection();
	}
	
	private void closeConnection() {
		try {
			input.close();
			output.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ServiceThread.foreignThreads.remove(this);
	}
	
	public static void addDevChanged(Device device) {
		// Every foreignThreads entry is cast to ForeignService, so only such threads may be placed
		// there.
		for(Thread foreign : ServiceThread.foreignThreads)
			((ForeignService)foreign).changedDevices.put(device.getImei(), device);
	}
	
	public static void addDevChanged(String imei) throws SQLException {
		// The device is loaded from the database only when at least one client is registered.
		if(!ServiceThread.foreignThreads.isEmpty())
			addDevChanged(DBHelper.getDevice(imei));
	}
	
	public static void addDevGone(String imei) {
		addDevGone(new String[] { imei });
	}
	
	public static void addDevGone(String[] imei) {
		for(Thread foreign : ServiceThread.foreignThreads) {
			synchronized(((ForeignService)foreign).goneImeis) {
				((ForeignService)foreign).goneImeis.addAll(Arrays.asList(imei));
			}
		}
	}
	
	/**
	 * Requests look like "name{parameters}", and only "state{all}" and "state{imei=...}" are
	 * answered. Returns 0 when answered, 1 when malformed or unknown, and 2 on "goodbye".
	 */
	private int handleRequest(byte[] message) throws IOException {
		String msg;
		try {
			msg = new String(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return 1;
		}
		if(msg.indexOf("{") < 0) {
			if(msg.equals("goodbye")) {
				closeConnection();
				return 2;
			}
			return 1;
		}
		switch(msg.substring(0, msg.indexOf("{"))) {
		case "state":
			if(msg.indexOf("}") < 0)
				return 1;
			String par = msg.substring(msg.indexOf("{")+1, msg.indexOf("}"));
			if(par.equals("all")) {
				ArrayList<Device> devices = null;
				HashMap<String, String> balances = null, signals = null;
				try {
					devices = DBHelper.getDevices();
					balances = DBHelper.getAllBalance();
					signals = DBHelper.getAllSignals();
				} catch (SQLException e) {}
				sendDeviceList(devices, balances, signals);
			} else {
				if(!msg.contains("imei=") || !msg.contains("}"))
					return 1;
				// Takes the text between "imei=" and the first "}", so "state{imei=123}" yields
				// "123".
				par = msg.substring(msg.indexOf("imei=")+5, msg.indexOf("}"));
				Device device = null;
				String balance = null;
				try {
					device = DBHelper.getDevice(par);
					balance = DBHelper.getBalance(par);
				} catch (SQLException e) {}
				sendDeviceState(device, balance);
			}
			return 0;
		}
		return 1;
	}
	
	/**
	 * Writes "ms{", then one "[imei=...;port=ip:port;...]" entry per IP-connected device joined by
	 * ";", then "}"; a null list gives "ms{}".
	 */
	private void sendDeviceList(ArrayList<Device> devices, HashMap<String, String> balances, HashMap<String, String> signals) throws IOException {
		if(devices == null) {
			output.write("ms{}".getBytes("UTF-8"));
		} else {
			boolean noBalances = (balances == null || balances.isEmpty()) ? true : false;
			boolean noSignals = (signals == null || signals.isEmpty()) ? true : false;
			String balance = null, signalLevel = null;
			output.write("ms{".getBytes("UTF-8"));
			boolean first = true;
			for(Device d : devices) {
				if(!d.isIp()) continue;
				if(!first)
					output.write(";".getBytes());
				first = false;
				// The reported phone follows the active SIM: phone1 when getFirstSim is true,
				// otherwise phone2.
				String phone = d.getPhone2();
				if(d.getFirstSim())
					phone = d.getPhone1();
				if(!noBalances) {
					balance = balances.get(d.getImei());
					// A stored text "null" counts as no balance, so the field is omitted.
					if(balance != null && balance.equals("null"))
						balance = null;
				}
				if(!noSignals) {
					signalLevel = signals.get(d.getImei());
					if(signalLevel != null && signalLevel.equals("null"))
						signalLevel = null;
				}
				output.write(("[imei="+d.getImei()+
						";port="+d.getIP()+":"+d.getPort()+
						";status="+(d.getStatus() > 0 ? "online" : "offline")+
						";firmware="+d.getFirmware()+
						";numsim="+(d.getFirstSim() ? "1" : "2")+
						";numtel="+phone+
						";type="+(d.isTC65() ? "TC65" : "ATM")+
						(((signalLevel == null) || signalLevel.isEmpty()) ? "" : (";signal="+signalLevel))+
						(((balance == null) || balance.isEmpty()) ? "" : (";balance="+balance))+"]").getBytes());
			}
			output.write("}".getBytes());
		}
	}
	
	private void sendDeviceState(Device device, String balance) throws IOException {
		if(device == null || !device.isIp())
			output.write("ms{}".getBytes("UTF-8"));
		else {
			String phone = device.getPhone2();
			if(device.getFirstSim())
				phone = device.getPhone1();
			// 99 is reported as the signal when the lookup fails.
			int signalLevel = 99;
			try {
				signalLevel = DBHelper.getSignalLevel(device.getImei());
			} catch (SQLException e) {}
			output.write(("ms{[imei="+device.getImei()+
					";port="+(device.isIp() ? device.getIP()+":"+device.getPort() : "COM"+device.getIP())+
					";status="+(device.getStatus() > 0 ? "online" : "offline")+
					";firmware="+device.getFirmware()+
					";numsim="+(device.getFirstSim() ? "1" : "2")+
					";numtel="+phone+
					";type="+(device.isTC65() ? "TC65" : "ATM")+
					";signal="+signalLevel+
					(((balance == null) || balance.isEmpty()) ? "" : (";balance="+balance))+"]}").getBytes("UTF-8"));
		}
	}
	
	/**
	 * Produces output such as "ms{[imei=1];[imei=2]}"; the caller holds the goneImeis lock while
	 * this iterates.
	 */
	private void sendGoneDevices() throws IOException {
		output.write("ms{".getBytes());
		for(String i : goneImeis) {
			output.write(("[imei="+i+"]").getBytes());
			if(!i.equals(goneImeis.get(goneImeis.size()-1)))
				output.write(";".getBytes());
		}
		output.write("}".getBytes());
	}
	
	private byte[] readInput() throws IOException {
		LinkedList<byte[]> btxl = new LinkedList<byte[]>();
		// Keeps reading while bytes are available, pausing 30 ms between chunks so a request split
		// over several packets is joined. It stops once nothing new arrives within a pause.
		while(input.available() > 0) {
			byte[] data = new byte[input.available()];
			input.read(data);
			btxl.add(data);
			try { Thread.sleep(30);
			} catch(InterruptedException ie) {}
		}
		if(btxl.isEmpty()) {
			ServiceThread.foreignThreads.remove(Thread.currentThread());
			return null;
		}
		int commonLen = 0;
		for(int i = 0; i < btxl.size(); i++)
			commonLen += btxl.get(i).length;
		byte[] res = new byte[commonLen];
		int curLen = 0;
		for(int i = 0; i < btxl.size(); i++) {
			System.arraycopy(btxl.get(i), 0, res, curLen, btxl.get(i).length);
			curLen += btxl.get(i).length;
		}
		return res;
	}
	
	/**
	 * Extracts the login and password, so "qa{login=op;pass=x}" gives "op" and "x". If extraction
	 * throws, null is returned and run closes the connection.
	 */
	String[] readAuth() {
		try {
			String msg = new String(message.getData(), "UTF-8");
			String loginPart = msg.substring(msg.indexOf("login=")+6);
			String login = loginPart.substring(0, loginPart.indexOf(";"));
			String passPart = msg.substring(msg.indexOf("pass=")+5);
			String pass = passPart.substring(0, passPart.indexOf("}"));
			return new String[] { login, pass };
		} catch(Exception ex) {
			return null;
		}
	}
}
