/*
 * Drives a serial GSM modem with AT commands to send SMS messages and place calls for devices, and
 * builds connection-change reports for a delivery list. Producers push work through the static add
 * methods into four queues; run() polls them every 300 ms in a fixed order. Each send step opens
 * the port, sets the modem mode, works through its work, closes the port and removes what was
 * handled. Port speed and frame are probed by search() and kept in static fields. A DeliveryTask
 * thread turns devStates changes into messages for the delivery queue that sendRawSms() drains.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.NIOServer;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

import utils.ParseFiles;

public class ModemThread implements Runnable {
	/**
	 * Each entry is one call batch whose elements are String device ids or Device.Address values,
	 * as makeCalls() resolves them; unfinished batches go back to the tail.
	 */
	private static final LinkedList<LinkedList<Object>> callQueue = new LinkedList<>();
	/**
	 * Each entry is a batch of hex PDU strings; sendPduQueue() subtracts one octet for a leading
	 * service-centre length field when it derives the AT+CMGS length.
	 */
	private static final LinkedList<LinkedList<String>> pduQueue = new LinkedList<>();
	/**
	 * Each entry holds the message text at index 0 and recipient phone numbers after it;
	 * getSMSDevLeft() relies on that layout.
	 */
	private static final LinkedList<ArrayList<String>> smsQueue = new LinkedList<>();
	private String portName;
	private final int retryCount = 10;
	/**
	 * Phone numbers (SMS) or IMEIs (calls) that failed once; a second failure for the same key
	 * ends the attempt with a failure result instead of another retry.
	 */
	private static LinkedList<String> busyImeis = new LinkedList<>();
	/**
	 * Latest connection state per IMEI, written by addDevStateChanged() and read by the
	 * DeliveryTask thread.
	 */
	private static ConcurrentHashMap<String, DeviceState> devStates = new ConcurrentHashMap<>();
	public static boolean deliveryOn = false;
	public static ArrayList<String> deliveryNumbers = new ArrayList<>();
	public static final int descrDelLimit = 1;
	public static boolean onlineDInform = false; // информировать о том, что связь появилась
	public static boolean delTtEnabled = false; // ограничивать время доставки
	public static int[] fromTillDelivery = new int[4]; // from hours minutes till hours minutes
	public static int waitTillDeliver = 2; // time in minutes to wait connection restore before informing user
	/**
	 * Longest device description, in characters, used in a per-device delivery report; longer ones
	 * are cut to this length.
	 */
	public static final int descrSymbolsDelivery = 40;
	private static Thread deliveryThread;

	/**
	 * Pending report messages of the form phone@text, filled by queueDeliveries() and emptied by
	 * sendRawSms().
	 */
	private static final LinkedList<String> deliveryQueue = new LinkedList<>();
	/**
	 * Messages whose five-minute retry timer has run out; one more failure for such a message
	 * drops it from the delivery queue.
	 */
	private static final LinkedList<String> retryPhones = new LinkedList<>();
	/**
	 * Holds the ASCII-hex PDU written by buildPdu(), followed by Ctrl-Z, CR and a zero byte.
	 */
	private byte[] pduBuffer = new byte[512];
	/**
	 * Per phone number, the time and result of the last finished SMS attempt: 0 when the modem
	 * replied OK, 1 after a second failure.
	 */
	public static final HashMap<String, DateRes> rawSmsReport = new HashMap<>();
	/**
	 * Cleared only when the port name cannot be read, which also ends run().
	 */
	private static boolean alive = true;
	static DateFormat timeFormat = DateFormat.getTimeInstance();
	/**
	 * Polls every 400 ms and returns once bytes were present on one poll and more had arrived by
	 * the next, or after c * 3 polls; c = 3 gives at most 9 polls, about 3.6 s. It reads nothing,
	 * so callers read available() afterwards.
	 */
	private void waitForData(int c) throws IOException {
		int sb = 0;
		for (int i = 0; (sb <= 0 || inStream.available() <= sb) && i < c * 3; i++) {
			sb = inStream.available();
			try {
				Thread.sleep(400);
			} catch (InterruptedException ignored) {}
		}
	}
	CommPortIdentifier portId;
	static SerialPort serialPort;
	static OutputStream outStream;
	static InputStream inStream;
	static int dataBits = -1;
	static int parity = -1;
	static int stopBits = -1;
	static int baudRate = -1;
	private static long lastActivity = System.currentTimeMillis();
	private static long idleTimeout = 24 * 60 * 60 * 1000; // ms in one day

	/**
	 * Counts recipients still waiting across all SMS batches, subtracting one per batch for the
	 * text at index 0; batches with 3 and 2 numbers give 5.
	 */
	public static int getSMSDevLeft() {
		int l = 0;
		for (int i = 0; i < smsQueue.size(); i++)
			l += smsQueue.get(i).size() - 1;
		return l;
	}

	public static void removeDevState(String imei) {
		devStates.remove(imei);
	}
	
	/**
	 * Records a change only when delivery reports are on and the device is flagged for them; a
	 * database error drops the event.
	 */
	public static void addDevStateChanged(String imei, long time, boolean isOnline) {
		if (deliveryOn) {
			try {
				if (!DBHelper.isDevDeliver(imei))
					return;
			} catch (SQLException e) {
				return;
			}
			DeviceState dv = devStates.get(imei);
			// A new state starts as informed and offline, so a first event reporting offline
			// becomes pending while a first online event does not.
			if (dv == null) dv = new DeviceState();
			dv.update(isOnline, time);
			devStates.put(imei, dv);
		}
	}

	/**
	 * The list is queued as given, so its elements must be String device ids or Device.Address
	 * values for makeCalls() to resolve them.
	 */
	public static void addCall(LinkedList<Object> devs) {
		synchronized (callQueue) {
			callQueue.add(devs);
		}
	}
	public static void addCall(Device.Address ad) {
		LinkedList<Object> tmp = new LinkedList<>();
		tmp.add(ad);
		synchronized (callQueue) {
			callQueue.add(tmp);
		}
	}

	public static void addPDUSMS(LinkedList<String> pdus) {
		synchronized (pduQueue) {
			pduQueue.add(pdus);
		}
	}
	/**
	 * Stores the text first and the recipients after it, the layout sendSmsQueue() and
	 * getSMSDevLeft() expect.
	 */
	public static void addSMS(String head, String[] tail) {
		ArrayList<String> msg = new ArrayList<>(tail.length + 1);
		msg.add(head);
		msg.addAll(Arrays.asList(tail));
		synchronized (smsQueue) {
			smsQueue.add(msg);
		}
	}

	/**
	 * A missing port name disables the service for good; otherwise the loop never ends and serves
	 * at most one call, PDU and SMS batch per pass, while the delivery queue is walked in full.
	 */
	@Override
	public void run() {
		try {
			readPortConfig();
		} catch (IOException e) {
			alive = false;
			if (ParseFiles.showComWarn())
				DBHelper.addEventMessage(DBHelper.language[42], Level.WARN);
			return;
		}

		// The delivery thread starts here only if delivery was already enabled at startup;
		// setDeliverySettings() starts one only to replace a finished thread.
		if (deliveryOn) {
			deliveryThread = new Thread(new DeliveryTask());
			deliveryThread.start();
		}

		while (true) {
			if (!deliveryQueue.isEmpty())
				sendRawSms();
			if (!callQueue.isEmpty())
				makeCalls();
			if (!pduQueue.isEmpty())
				sendPduQueue();
			if (!smsQueue.isEmpty())
				sendSmsQueue();

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}

			//Drop all queued jobs if the port was not opened for a whole day
			if (System.currentTimeMillis() - lastActivity > idleTimeout) {
				// lastActivity changes only when openComPort() succeeds, so these queues are
				// emptied after a day in which the port never opened.
				deliveryQueue.clear();
				callQueue.clear();
				pduQueue.clear();
				smsQueue.clear();
				lastActivity = System.currentTimeMillis();
			}
		}
	}

	private boolean initPduMode() {
		try {
			outStream.write("ATE0\r".getBytes());
			waitForData(3);
			// ATE0 turns off command echo; whatever it returned is discarded so the next read
			// holds only the reply to the mode command.
			inStream.skip(inStream.available());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ignored) {
			}
			outStream.write("AT+CMGF=0\r".getBytes());                                     //Switch modem to PDU mode
			waitForData(3);
			// Each setting must be answered with OK; no reply at all, any other text or an I/O
			// error makes this return false, and the caller then closes the port.
			if (inStream.available() < 1) {
				return false;
			}
			byte[] buf = new byte[inStream.available()];
			inStream.read(buf);
			if (!new String(buf).contains("OK")) {
				return false;
			}
			outStream.write("AT+CSCS=\"UCS2\"\r".getBytes());                               //Switch charset to Unicode
			waitForData(3);
			if (inStream.available() < 1) {
				return false;
			}
			buf = new byte[inStream.available()];
			inStream.read(buf);
			if (!new String(buf).contains("OK")) {
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean initTextMode() {
		try {
			outStream.write("ATE0\r".getBytes());
			waitForData(3);
			inStream.skip(inStream.available());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ignored) {
			}
			outStream.write("AT+CMGF=1\r".getBytes());
			waitForData(3);
			if (inStream.available() < 1) {
				return false;
			}
			byte[] buf = new byte[inStream.available()];
			inStream.read(buf);
			System.out.println(new String(buf));
			if (!new String(buf).contains("OK")) {
				return false;
			}
			outStream.write("AT+CSCS=\"GSM\"\r".getBytes());
			waitForData(3);
			// An empty reply here yields an empty string without OK, so this step also fails on
			// silence.
			buf = new byte[inStream.available()];
			inStream.read(buf);
			if (!new String(buf).contains("OK")) {
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes an SMS-SUBMIT PDU as uppercase ASCII hex into pduBuffer and returns its octet count
	 * without the leading service-centre byte, the number AT+CMGS expects. addr must hold digits,
	 * optionally led by '+', then a non-digit byte; data must end with a '\0' char.
	 */
	private int buildPdu(byte[] addr, char[] data) {
		//Header fields
		for (int i = 0; i < 7; i++)
			pduBuffer[i] = '0';
		// Positions 0-5 become 00 (no service centre), 01 (first octet) and 00 (message
		// reference); 6-7 are overwritten with the address length below, and 8-9 hold the address
		// type 91 or 81.
		pduBuffer[3] = '1';
		pduBuffer[9] = '1';
		//No message center address is given, its length is always 0.
		int i;
		if (addr[0] == '+') {
			pduBuffer[8] = '9';
			i = 1;
		} else {
			pduBuffer[8] = '8';
			i = 0;
		}
		byte addrl = 0;

		int j = 11;
		short sym;
		// Digits are written nibble-swapped in pairs: the first goes to 11, the second to 10, the
		// third to 13 and so on. For 12345 this gives 2143 and then 5 at 15, with j ending at 14.
		while (addr[i] <= '9' && addr[i] >= '0') {
			pduBuffer[j] = addr[i++];
			addrl++;
			if ((j & 0x01) != 0) {
				j--;
			} else {
				j += 3;
			}
		}

		//Pad with F if length of addr is odd
		if ((addrl & 0x01) != 0) {
			// Continuing 12345: F fills 14, giving 2143F5, and j moves to 16; for an even count j
			// steps back to the first free position instead.
			pduBuffer[j] = 'F';
			j += 2;
		} else {
			j--;
		}
		// The length field counts digits, not octets; 12345 gives 05.
		pduBuffer[7] = toHexDigit(addrl);
		pduBuffer[6] = toHexDigit((byte) (addrl >> 4));

		//PID and DCS (UCS2)
		pduBuffer[j++] = '0';
		pduBuffer[j++] = '0';
		pduBuffer[j++] = '0';
		pduBuffer[j++] = '8';

		//Reserve place for data length
		addrl = (byte) j;
		// addrl now marks the two characters skipped here, which receive the user-data length once
		// the text is written.
		j += 2;

		// Each UTF-16 unit becomes four hex characters, high nibble first; 'A' (0x41) gives 0041.
		for (i = 0; (sym = (short) data[i]) != '\0'; i++) {
			pduBuffer[j++] = toHexDigit((byte) (sym >> 12));
			pduBuffer[j++] = toHexDigit((byte) (sym >> 8));
			pduBuffer[j++] = toHexDigit((byte) (sym >> 4));
			pduBuffer[j++] = toHexDigit((byte) sym);
		}
		//Data length
		short datal = (short) (i << 1);
		// User-data length is in octets, two per char; a two-char text gives 04.
		pduBuffer[addrl++] = toHexDigit((byte) (datal >> 4));
		pduBuffer[addrl++] = toHexDigit((byte) datal);

		//Finalize message
		pduBuffer[j] = 0x1A;
		pduBuffer[j + 1] = 0xD;
		pduBuffer[j + 2] = 0x0;
		// j counts hex characters, so this is j / 2 octets minus the service-centre byte. For
		// +12345 and Hi: digits end at 16, PID, DCS and length reach 22, the two chars end at 30,
		// and the result is 14.
		return (j >> 1) - 1;
	}

	/**
	 * Maps the low four bits to an uppercase ASCII hex digit, ignoring higher bits; 11 gives 'B',
	 * 0x2C gives 'C'.
	 */
	private byte toHexDigit(byte b) {
		byte digit = (byte) (b & 0x0f);
		if (digit > 9) {
			digit = (byte) (digit - 0x0a);
			digit = (byte) (digit + 0x41);
		} else {
			digit += 0x30;
		}
		return digit;
	}

	/**
	 * Sends the first PDU batch and records a firmware-update result per device. The batch stays
	 * at the head when the port or PDU mode cannot be set up, so it is retried on a later pass.
	 */
	private void sendPduQueue() {
		LinkedList<String> pdus = pduQueue.getFirst();
		LinkedList<String> serpdus = new LinkedList<>();
		String reply;
		if (!openComPort()) return;
		if (!initPduMode()) {
			closeComPort();
			return;
		}
		for (int i = 0; i < pdus.size(); i++) {
			byte[] buf;
			try {
				// The length excludes the one service-centre octet, so a 60-character PDU gives
				// AT+CMGS=29.
				outStream.write(("AT+CMGS=" + (pdus.get(i).length() / 2 - 1) + "\r").getBytes());     //Prepare to send
				waitForData(3);
				buf = new byte[inStream.available()];
				inStream.read(buf);
				reply = "";
				// The PDU goes out only after the modem's '>' prompt; without it reply stays empty
				// and the device gets result 1.
				if (new String(buf).contains(">")) {
					outStream.write((pdus.get(i) + (char) 0x1A).toUpperCase().getBytes());             //Send message
					waitForData(10);
					buf = new byte[inStream.available()];
					inStream.read(buf);
					reply = new String(buf);
				}
				//Get phone number of the device
				String pn = "";
				// The recipient digits start ten characters after the header match and run to the
				// fixed marker; each swapped pair is put back in order and a padding F removed, so
				// 2143F5 gives 12345.
				String num = pdus.get(i).substring(pdus.get(i).indexOf("0011000") + 10, pdus.get(i).indexOf("7D15AA"));
                for (int j = 0; j < num.length() - 1; j += 2) {
	                pn += num.charAt(j + 1);
	                pn += num.charAt(j);
                }
				if (pn.endsWith("F")) pn = pn.substring(0, pn.length() - 1);
				try {
					Device dev;
					// Lookup is tried as read and then with a leading '+'; a PDU whose device is
					// found in neither form is still counted as handled.
					if ((dev = DBHelper.getDeviceByPhone(pn)) != null) {
						if (reply.contains("OK"))
							DBHelper.addUpdFirmEntry(dev, 0);
						else
							DBHelper.addUpdFirmEntry(dev, 1);
						serpdus.add(pdus.get(i));
					} else {
						if (!pn.startsWith("+")) pn = "+" + pn;
						if ((dev = DBHelper.getDeviceByPhone(pn)) != null) {
							if (reply.contains("OK"))
								DBHelper.addUpdFirmEntry(dev, 0);
							else
								DBHelper.addUpdFirmEntry(dev, 1);
							serpdus.add(pdus.get(i));
						} else
							throw new SQLException("no such device");
					}

				} catch (SQLException e) {
					e.printStackTrace();
					serpdus.add(pdus.get(i));
				}
			} catch (IOException e) {
				// On I/O failure nothing is removed, so the whole batch is sent again later.
				closeComPort();
				return;
			}
		}
		closeComPort();
		// Every PDU that reached the lookup is in serpdus, and the batch is then removed whatever
		// is left in it; the update report is signalled when no batches remain.
		synchronized (pduQueue) {
			for (int i = 0; i < serpdus.size(); i++) {
				pduQueue.getFirst().remove(serpdus.get(i));
			}
			pduQueue.removeFirst();
			if (pduQueue.isEmpty()) {
				ServiceThread.updReportReady();
			}
		}
	}

	/**
	 * Sends the first text batch, one message per recipient. A recipient is finished on an OK
	 * reply or on its second failure; after a first failure it stays in the batch, which then
	 * moves to the tail. The finally block closes the port on every exit.
	 */
	private void sendSmsQueue() {
		ArrayList<String> msgs = smsQueue.getFirst();
		LinkedList<String> serphones = new LinkedList<>();
		String reply;
		if (!openComPort()) return;
		try {
			if (!initTextMode()) return;
			// Index 0 is the text, so recipients start at 1.
			for (int i = 1; i < msgs.size(); i++) {
				byte[] buf;
				try {
					outStream.write(("AT+CMGS=" + msgs.get(i) + "\r").getBytes());     //Prepare to send
					waitForData(3);
					// Silence after AT+CMGS leaves the batch untouched at the head of the queue.
					if (inStream.available() < 1) {
						return;
					}
					buf = new byte[inStream.available()];
					inStream.read(buf);
					reply = "";
					if (new String(buf).contains(">")) {
						outStream.write((msgs.get(0) + (char) 0x1A).getBytes());        //Send message
						waitForData(10);
						buf = new byte[inStream.available()];
						inStream.read(buf);
						reply = new String(buf);
					}
					String pn = msgs.get(i);
					Device dev = null;
					try {
						dev = DBHelper.getDeviceByPhone(pn);
					} catch (SQLException ignored) {
					}
					try {
						if (reply.contains("OK")) {
							serphones.add(msgs.get(i));
							rawSmsReport.put(pn, new DateRes(System.currentTimeMillis(), 0));
							if (dev != null)
								DBHelper.addSMSEntry(dev, 0);
						} else if (busyImeis.contains(pn)) {
							// Second failure for this number finishes it with result 1; a first
							// failure only records the number, keeping it for another try.
							busyImeis.remove(pn);
							serphones.add(pn);
							rawSmsReport.put(pn, new DateRes(System.currentTimeMillis(), 1));
							if (dev != null)
								DBHelper.addSMSEntry(dev, 1);
						} else {
							busyImeis.add(pn);
						}
					} catch (SQLException ignored) {
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			synchronized (smsQueue) {
				for (int i = 0; i < serphones.size(); i++) {
					smsQueue.getFirst().remove(serphones.get(i));
				}
				// A batch with only its text left is finished; otherwise it goes to the tail so
				// other batches are served first.
				ArrayList<String> msg = smsQueue.removeFirst();
				if (msg.size() != 1)
					smsQueue.add(msg);
				// Which report is signalled depends on whether rawSmsReport has entries once the
				// queue is empty.
				if (smsQueue.isEmpty() && rawSmsReport.isEmpty()) {
					ServiceThread.smsReportReady();
				} else if (smsQueue.isEmpty() && !rawSmsReport.isEmpty()) {
					ServiceThread.rawSmsReportReady();
				}
			}
		} finally {
			closeComPort();
		}
	}

	private static void addDeliveryMessages(LinkedList<String> msgs) {
		synchronized (deliveryQueue) {
			deliveryQueue.addAll(msgs);
		}
	}

	/**
	 * Sends every queued delivery report as a UCS2 PDU built by buildPdu(). A message leaves the
	 * queue on an OK reply; failures keep it for the next pass, and each failure starts a
	 * five-minute timer that puts it in retryPhones, after which the next failure drops it.
	 */
	private void sendRawSms() {
		String phone;
		String text;
		String reply;
		int fullPduLength;
		if (!openComPort()) return;
		if (!initPduMode()) {
			closeComPort();
			return;
		}
		byte[] buf;
		byte[] addrBuf;
		char[] dataBuf;
		// DeliveryTask adds to the queue on its own thread, so the queue is held while it is sent.
		synchronized (deliveryQueue) {
			for (Iterator<String> iterator = deliveryQueue.listIterator(); iterator.hasNext(); ) {
				String msg = iterator.next();
				// The message is split at '@' into recipient and text, the format
				// queueDeliveries() produces.
				phone = msg.split("@")[0];
				text = msg.split("@")[1];
				// Both buffers get ten spare zero entries, which end buildPdu()'s digit loop and
				// text loop.
				addrBuf = new byte[phone.length() + 10];
				buf = phone.getBytes();
				dataBuf = new char[text.length() + 10];
				text.getChars(0, text.length(), dataBuf, 0);
				System.arraycopy(buf, 0, addrBuf, 0, phone.length());
				fullPduLength = buildPdu(addrBuf, dataBuf);
				try {
					outStream.write(("AT+CMGS=" + fullPduLength + "\r").getBytes());     //Prepare to send
					waitForData(3);
					buf = new byte[inStream.available()];
					inStream.read(buf);
					reply = "";
					if (new String(buf).contains(">")) {
						// The PDU is the (fullPduLength + 1) * 2 hex chars before buildPdu's terminator.
						String message = new String(pduBuffer, 0, (fullPduLength + 1) * 2);
						outStream.write((message + (char) 0x1A).getBytes());             //Send message
						waitForData(10);
						buf = new byte[inStream.available()];
						inStream.read(buf);
						reply = new String(buf);
					}
					if (reply.contains("OK")) {
						iterator.remove();
					} else {
						if (retryPhones.contains(msg)) {
							retryPhones.remove(msg);
							iterator.remove();
						} else {
							// A timer thread per failure adds the message to retryPhones after 300
							// s; the message itself stays queued meanwhile.
							new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(300000);
									} catch (InterruptedException ignored) {
									}
									retryPhones.add(msg);
								}
							}.start();
						}
					}
				} catch (IOException e) {
					closeComPort();
					return;
				}
			}
		}
		closeComPort();
	}
	
	/**
	 * Places a voice call to each device of the first call batch and logs the outcome: 0 for BUSY,
	 * 1 for OK, NO CARRIER or no reply within 10 s, 2 for a second NO DIALTONE or ERROR. Finished
	 * entries are removed and the rest of the batch is requeued at the tail.
	 */
	private void makeCalls() {
		LinkedList<Object> devs = callQueue.getFirst();
		LinkedList<Object> devList = new LinkedList<>();
		if (!openComPort()) return;
		try {
			outStream.write("ATE0\r".getBytes());
			waitForData(3);
			inStream.skip(inStream.available());
		} catch (IOException e) {
			closeComPort();
			return;
		}
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ignored) {
		}
		for (int j = 0; j < devs.size(); j++) {
			try {
				Device dev;
				// An entry whose device is not found is dropped from the batch.
				dev = devs.get(j) instanceof String ? DBHelper.getDevice(devs.get(j).toString()) : DBHelper.getDevice((Device.Address) devs.get(j));
				if (dev != null) {
					String phone = dev.getPhone1();
					// The second SIM number is dialled when the device is not set to use its
					// first.
					if (!dev.useFirstSim()) {
						phone = dev.getPhone2();
					}
					// The trailing semicolon makes ATD a voice call.
					outStream.write(("ATD" + phone + ";\r").getBytes());
					// Waits up to 50 x 200 ms = 10 s for the first reply.
					for (int i = 0; i < 50; i++) {
						Thread.sleep(200);
						if (inStream.available() > 0)
							break;
					}
					// A reply matching none of the cases below leaves the entry in the batch
					// without a log entry.
					if (inStream.available() > 0) {
						byte[] buf = new byte[inStream.available()];
						inStream.read(buf);
						String reply = new String(buf);
						if (reply.contains("BUSY")) {
							devList.add(devs.get(j));
							DBHelper.addCallEntry(dev, 0);
						} else if (reply.contains("OK")) {
							// ATH hangs up; the busy loop below waits for its reply before the
							// next dial.
							outStream.write("ATH\r".getBytes());
							devList.add(devs.get(j));
							DBHelper.addCallEntry(dev, 1);
							while (inStream.available() < 1) ;
						} else if (reply.contains("NO DIALTONE") || reply.contains("ERROR")) {
							// A first dial error for this IMEI keeps the entry for a retry; the
							// second logs result 2, finishes the entry and pauses 10 s.
							if (busyImeis.contains(dev.getImei())) {
								DBHelper.addCallEntry(dev, 2);
								busyImeis.remove(dev.getImei());
								devList.add(devs.get(j));
								Thread.sleep(10000);
							} else {
								busyImeis.add(dev.getImei());
							}
						} else if (reply.contains("NO CARRIER")) {
							devList.add(devs.get(j));
							DBHelper.addCallEntry(dev, 1);
						}
					} else {
						// No reply within 10 s: hang up and log result 1.
						outStream.write("ATH\r".getBytes());
						devList.add(devs.get(j));
						DBHelper.addCallEntry(dev, 1);
						while (inStream.available() < 1) ;
					}
					// 3 s pause between dials.
					Thread.sleep(3000);
				} else devList.add(devs.get(j));
			} catch (SQLException ignored) {
			} catch (InterruptedException ignored) {
			} catch (IOException e) {
				// I/O failure stops the batch with nothing removed; a database error or interrupt
				// only leaves the current entry in place.
				closeComPort();
				return;
			}
		}
		closeComPort();
		synchronized (callQueue) {
			for (int j = 0; j < devList.size(); j++) {
				callQueue.getFirst().remove(devList.get(j));
			}
			LinkedList<Object> call = callQueue.removeFirst();
			if (!call.isEmpty())
				callQueue.add(call);
			if (callQueue.isEmpty()) {
				ServiceThread.callReportReady();
			}
		}
	}

	/**
	 * The port name is the ninth line of config/ports.ini, the file NIOServer.main reads. A missing
	 * or blank line throws, and run() then marks the service not alive.
	 */
	private void readPortConfig() throws IOException {
		String path = NIOServer.getAppDir() + "config/ports.ini";
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			for (int i = 0; i < 8; i++) {
				br.readLine();
			}
			String line = br.readLine();
			portName = line == null ? null : line.trim();
			if (portName == null || portName.isEmpty()) {
				portName = null;
				throw new IOException("no COM port set");
			}
		}
	}

	/**
	 * Opens the configured port with the cached frame settings, probing them first if any is still
	 * -1. Returns false, leaving the queues as they are, when the port is missing, busy or
	 * unusable.
	 */
	private boolean openComPort() {
		try {
			portId = CommPortIdentifier.getPortIdentifier(portName);
			if (baudRate == -1 || dataBits == -1 || stopBits == -1 || parity == -1) {
				// Rates are tried in this order, each with all six frames, and the first pair that
				// gets a modem reply wins; up to 90 probes, each with a 2 s reply wait.
				int[] modes = {115200, 9600, 921600, 460800, 230400, 57600, 38400, 28800, 19200, 14400, 4800, 2400, 1200, 600, 300};
				String[] cfgs = {"8-N-1", "7-E-1", "7-O-1", "8-E-1", "8-O-1", "8-N-2"};
				boolean found = false;
				for (int i = 0; i < modes.length; i++) {
					for (int j = 0; j < cfgs.length; j++) {
						if (search(portId, modes[i], parseSerialSettings(cfgs[j]))) {
							found = true;
							break;
						}
					}
					if (found)
						break;
				}
				if (!found) {
					return false;
				}
			}
			// The open waits up to 2000 ms for another owner to release the port.
			serialPort = (SerialPort) portId.open("Main", 2000);
			serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
			outStream = serialPort.getOutputStream();
			inStream = serialPort.getInputStream();
			// Only a successful open resets the idle timer checked by run().
			lastActivity = System.currentTimeMillis();
			return true;
		} catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException e) {
			return false;
		}
	}

	/**
	 * Turns data-parity-stop text into [data bits, parity, stop bits]; 7-E-1 gives [7,
	 * PARITY_EVEN, 1]. A parity letter other than N, E or O leaves index 1 null.
	 */
	private static Integer[] parseSerialSettings(String str) {
		Integer[] settings = new Integer[3];
		//Parse bits
		settings[0] = Integer.parseInt(str.split("-")[0]);
		//Parse stop bits
		settings[2] = Integer.parseInt(str.split("-")[2]);
		//Parse parity type
		switch (str.split("-")[1]) {
			case "N": settings[1] = SerialPort.PARITY_NONE; break;
			case "E": settings[1] = SerialPort.PARITY_EVEN; break;
			case "O": settings[1] = SerialPort.PARITY_ODD;  break;
		}
		return settings;
	}

	/**
	 * Splits the timeout into five sleeps (2000 ms gives five of 400 ms) and reads once the
	 * available count is nonzero and unchanged between two checks. The text is cut at the first
	 * NUL and returned only if it holds a CR or LF; otherwise, or if data never settles, null.
	 */
	public static String wait(InputStream is, int timeoutMillis) {
		int iter = (int) Math.ceil((double) timeoutMillis / 5);
		int av = 0;
		for (int i = 0; i < 5; i++) {
			try {
				Thread.sleep(iter);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// av starts at 0, so the earliest return is on the second check.
				if ((is.available() - av == 0) && av > 0) {
					byte[] buf = new byte[is.available()];
					is.read(buf);
					String s = new String(buf);
					if (s.contains("\0")) {
						s = s.substring(0, s.indexOf('\0'));
					}
					if (s.contains("\r") || s.contains("\n")) {
						return s;
					} else {
						return null;
					}
				} else {
					av = is.available();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Probes the port with one rate and frame by opening it briefly and sending AT+IPR?; any
	 * settled line-ended reply counts as a modem. On success the static baudRate, dataBits,
	 * stopBits and parity are set, which openComPort() then uses.
	 */
	public static boolean search(CommPortIdentifier comPort, Integer baud, Integer[] confs) {
		SerialPort serialPort = null;
		String response;
		InputStream localInStream;
		OutputStream localOutStream;
		// A rate of 0 is treated as 115200.
		if (baud == 0)
			baud = 115200;
		try {
			serialPort = (SerialPort) comPort.open("Example Modem service", 2000);   //Try to open selected COM-port
			// confs holds data bits, parity, stop bits, while setSerialPortParams takes data,
			// stop, parity, hence the swapped indexes.
			serialPort.setSerialPortParams(baud, confs[0], confs[2], confs[1]);                          //Set port settings
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			serialPort.setDTR(true);
			serialPort.setRTS(true);
			localOutStream = serialPort.getOutputStream();                                  //Searching for GSM modem
			localInStream = serialPort.getInputStream();
			localOutStream.write(("AT+IPR?" + (char) 0x0D).getBytes());
			response = wait(localInStream, 2000);
			if (response == null) {
				return false;
			} else {
				// A reply containing ": 0" makes the port use 115200; any other keeps the probed
				// rate.
				if (response.contains(": 0"))
					baudRate = 115200;
				else
					baudRate = baud;
				dataBits = confs[0];
				stopBits = confs[2];
				parity = confs[1];
				return true;
			}
		} catch (PortInUseException | UnsupportedCommOperationException | IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The probe port is closed on every path so openComPort() can open it again.
			if (serialPort != null)
				serialPort.close();
		}
	}

	/**
	 * The static references stay set after closing; the next openComPort() replaces them.
	 */
	public static void closeComPort() {
		try {
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (serialPort != null) {
				serialPort.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * False only after the port name could not be read.
	 */
	public static boolean isAlive() {
		return alive;
	}

	/**
	 * Expects, in order: "+" to enable, comma-separated numbers, an HH:MM-HH:MM window, "+" to
	 * report restored connections, and the wait in minutes. Any other first item disables delivery
	 * and the rest is not read. Numbers are appended to those already held.
	 */
	public static void setDeliverySettings(LinkedList<String> t) {
		Iterator<String> iter = t.listIterator();
		if (iter.next().equals("+")) {
			deliveryOn = true;
			String string = iter.next();
			String[] sdeliveryNumbers = string.split(",");
			deliveryNumbers.addAll(Arrays.asList(sdeliveryNumbers));
			String[] timeTillDel = iter.next().split("-");
			if (timeTillDel.length < 2)
				delTtEnabled = false;
			else {
				delTtEnabled = true;
				// 22:30-06:05 gives 22, 30, 6, 5.
				fromTillDelivery[0] = Integer.parseInt(timeTillDel[0].substring(0, timeTillDel[0].indexOf(":")));
				fromTillDelivery[1] = Integer.parseInt(timeTillDel[0].substring(timeTillDel[0].indexOf(":") + 1, timeTillDel[0].length()));
				fromTillDelivery[2] = Integer.parseInt(timeTillDel[1].substring(0, timeTillDel[1].indexOf(":")));
				fromTillDelivery[3] = Integer.parseInt(timeTillDel[1].substring(timeTillDel[1].indexOf(":") + 1, timeTillDel[1].length()));
			}
			onlineDInform = iter.next().equals("+");
			waitTillDeliver = Integer.parseInt(iter.next());
			// A new delivery thread replaces only one that was created earlier and has ended.
			if (deliveryThread != null && !deliveryThread.isAlive()) {
				deliveryThread = new Thread(new DeliveryTask());
				deliveryThread.start();
			}
		} else {
			// Interrupting the thread makes it clear devStates and exit.
			deliveryOn = false;
			if (deliveryThread != null && deliveryThread.isAlive())
				deliveryThread.interrupt();
		}
	}

	/**
	 * Once a minute, when states are tracked and the time is inside the window, queues a report
	 * for every delivery number.
	 */
	private static class DeliveryTask implements Runnable {
		Date lastCheck = null;
		@Override
		public void run() {
			String report;
			while (true) {
				if (!devStates.isEmpty()) {
					if (isDeliveryTime()) {
						report = buildDeliveryReport();
						if (report != null) {
							queueDeliveries(report);
						}
					}
				}

				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Clearing the states means a restarted thread begins without old pending
					// changes.
					devStates.clear();
					return;
				}
			}
		}
	}

	/**
	 * Builds one phone@report message per delivery number, the format sendRawSms() splits.
	 */
	private static void queueDeliveries(String report) {
		LinkedList<String> list = new LinkedList<>();
		for (String phone : deliveryNumbers) {
			list.add(phone + "@" + report);
		}
		addDeliveryMessages(list);
	}

	/**
	 * Counts pending devices that are due: back online, or offline longer than waitTillDeliver
	 * minutes. While at most one is due, each due device gets its own text and is marked informed;
	 * once a second is counted, only counts are returned. Returns null when there is nothing to
	 * send.
	 */
	private static String buildDeliveryReport() {
		String deliveryMsg = "";
		String out = "";
		int notinformedDevices = 0;
		int offlineDevices = 0;
		int onlineDevices = 0;
		Iterator<Map.Entry<String, DeviceState>> ids = devStates.entrySet().iterator();
		Date now = new Date();
		while (ids.hasNext()) {
			Map.Entry<String, DeviceState> currentDev = ids.next();
			DeviceState dv = currentDev.getValue();

			// check if device state changed since the last report
			if (dv.isPending()) {
				// if connection appeared
				if (dv.isOnline()) {
					notinformedDevices++;
					onlineDevices++;
				} else {
					// device is still offline after the waiting time
					if (now.getTime() - dv.getTimestamp() > waitTillDeliver * 1000 * 60) {
						notinformedDevices++;
						offlineDevices++;
					}
				}
			}

			// Once more than one device is pending, only counts are reported. Each counted device
			// visited from then on is marked informed without detail.
			if (notinformedDevices > 1) { // too many devices, only a summary is sent
				// A device still offline within the waiting time is not counted, so it stays pending.
				if (dv.isOnline() || now.getTime() - dv.getTimestamp() > waitTillDeliver * 1000 * 60)
					dv.markInformed();
				// Example with a 2-minute wait: A back online, B offline for 5 minutes, C offline
				// for 1 minute. A gets its own text, B raises the count to 2 and is marked
				// informed here, C stays pending, and the summary gives 1 offline and, with
				// onlineDInform, 1 online.
				continue;
			}
			String tmp = "";
			if (dv.isPending()) {
				if (dv.isOnline()) { // if internet connection was restored
					// Without onlineDInform a restored device adds no text but is still marked
					// informed, so it is never reported.
					if (onlineDInform) // if we inform user when internet connection was restored
						tmp += (DBHelper.language[74] + " " + timeFormat.format(dv.getTimestamp())) + ", "; // device DBHelper.language[74] at xx:xx:xx
					dv.markInformed();
				} else {
					// device is still offline after the waiting time
					if (now.getTime() - dv.getTimestamp() > waitTillDeliver * 1000 * 60) {
						tmp += (DBHelper.language[73] + " " + timeFormat.format(dv.getTimestamp()) + ", "); // device DBHelper.language[73] at xx:xx:xx
						dv.markInformed();
					}
				}
			}
			if (!tmp.isEmpty()) {
				// The trailing comma and space become a full stop and space.
				tmp = tmp.substring(0, tmp.length() - 2) + ". ";
				Device dev = null;
				try {
					// The device text is its description cut to 40 characters, or its IMEI when
					// the description is empty; on a database error the device, already marked
					// informed, gets no text.
					dev = DBHelper.getDevice(currentDev.getKey());
					if (dev.getDescription().isEmpty()) {
						out += dev.getImei() + ": " + tmp;
					} else if (dev.getDescription().length() > descrSymbolsDelivery) {
						out += dev.getDescription().substring(0, descrSymbolsDelivery) + ": " + tmp;
					} else {
						out += dev.getDescription() + ": " + tmp;
					}
				} catch (SQLException ignored) {
				}
			}
		}

		// In summary mode any per-device text built before the second device was counted is
		// discarded; the offline and online counts replace @@ and @@@ in the language strings.
		if (notinformedDevices > 1) { // summary for several devices
			if (offlineDevices > 0)
				deliveryMsg += DBHelper.language[72].replace("@@", "" + offlineDevices) + ". ";

			if (onlineDInform && onlineDevices > 0) {
				deliveryMsg += DBHelper.language[75].replace("@@@", "" + onlineDevices);
				deliveryMsg += ".";
			}
		} else if (!out.isEmpty()) { // if we should send message about only one device
			// Drops the final space after the full stop.
			out = out.substring(0, out.length() - 1);
			return out;
		}
		if (!deliveryMsg.isEmpty()) return deliveryMsg;
		return null;
	}

	/**
	 * Returns true when no window is set; otherwise whether now lies strictly between today's
	 * start and end, with now's seconds kept in both bounds.
	 */
	private static boolean isDeliveryTime() {
		if (!delTtEnabled)
			return true;
		Calendar now = Calendar.getInstance();
		Calendar from = Calendar.getInstance();
		Calendar till = Calendar.getInstance();
		// A start hour later than the end hour means the window crosses midnight, e.g. 22:00-06:00:
		// before the end the start moves to the day before, otherwise the end to the next day.
		if (fromTillDelivery[0] > fromTillDelivery[2]) {
			if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < fromTillDelivery[2] * 60 + fromTillDelivery[3])
				from.add(Calendar.DATE, -1);
			else
				till.setTime(new Date(till.getTime().getTime() + 24 * 60 * 60 * 1000));
		}
		from.set(Calendar.HOUR_OF_DAY, fromTillDelivery[0]);
		from.set(Calendar.MINUTE, fromTillDelivery[1]);
		till.set(Calendar.HOUR_OF_DAY, fromTillDelivery[2]);
		till.set(Calendar.MINUTE, fromTillDelivery[3]);
		// For 22:00-06:00 at 23:00: 1380 minutes is not before 360, so the end becomes tomorrow
		// 06:00 and the result is true; at 05:00 the start becomes yesterday 22:00, also true.
		return now.after(from) && now.before(till);
	}

	/**
	 * Holds the last known connection state of one device and whether that state has been
	 * reported.
	 */
	private static class DeviceState {
		private long timestamp;
		/* pending == !(informed == online)
		 * true => no action is required
		 * false => we need to inform user about new DeviceState later.
		 * DO NOT assign value to informed in any method besides markInformed.
		*/
		private boolean informed = true;
		/* boolean which reflect last change of connection state. Compared with informed, indicates whether
		 * we need to inform user or not.
		 * false - no connection
		 * true - internet connection available */
		private boolean online;

		/**
		 * Overwrites the state, so going offline and back online between two reports leaves
		 * informed equal to online and nothing pending.
		 */
		public void update(boolean online, long timestamp) {
			this.online = online;
			this.timestamp = timestamp;
		}

		/**
		 * The only place informed changes, making the current state the reported one.
		 */
		public void  markInformed() {
			this.informed = this.online;
		}

		public boolean isPending() {
			return this.informed != this.online;
		}

		public boolean isOnline() {
			return this.online;
		}

		public long getTimestamp() {
			return this.timestamp;
		}
	}

	/**
	 * SMS result for rawSmsReport: date is the time in ms, res 0 for OK and 1 for a second
	 * failure.
	 */
	public static class DateRes {
		public long date;
		public int res;

		public DateRes(long date, int res) {
			this.date = date;
			this.res = res;
		}
	}
}
