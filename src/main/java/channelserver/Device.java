/*
 * Models one device's settings (IMEI, address, phones, timetable, firmware and status) and moves
 * them to and from Java serialization bytes. A device is built either from "key=value" strings or
 * from a full argument list. serialize/deserialize handle one Device and
 * serializeDevices/deserializeDevices handle an ArrayList of them. Both readers install the same
 * class filter before reading. getAddress packs ip, port and ipType into an Address, whose equals
 * and hashCode use those same three fields. isEqual compares only a chosen subset of fields.
 */
package channelserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class Device implements Serializable{

    /**
     * Value object for a device endpoint. Because equals and hashCode read the same three fields,
     * two Addresses that compare equal also hash equally, so they can serve as keys in hash
     * collections.
     */
    public static class Address {        
        String host;
        int port;
        boolean ipType;

        public Address(String host, int port, boolean ipType) {
            this.host = host;
            this.port = port;
            this.ipType = ipType;
        }

        @Override
        public String toString() {
            // With ipType true, host "gw" and port 5000 give "gw:5000". With ipType false, host
            // "1" and port 2 give "COM1 COM2". A null host gives "" whatever the other fields are.
            if(host == null)
                return "";
            else if(ipType)
                return host.concat(":").concat(String.valueOf(port));
            else
                return "COM".concat(host).concat(" COM").concat(String.valueOf(port));
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null)
                return false;
            if(!(obj instanceof Address))
                return false;
            Address addr = (Address) obj;
            // Objects.equals treats two null hosts as equal, matching the null handling in
            // hashCode.
            return (addr.ipType == ipType) && (addr.port == port) && Objects.equals(addr.host, host);
        }

        @Override
        public int hashCode() {
            // Objects.hashCode(null) is 0, so host null, port 1, ipType true gives 3 → 51 → 868 →
            // 14757.
            int hash = 3;
            hash = 17 * hash + Objects.hashCode(this.host);
            hash = 17 * hash + this.port;
            hash = 17 * hash + (this.ipType ? 1 : 0);
            return hash;
        }
    }

    /**
     * Has no equals or hashCode override, so two instances compare by identity, even with the same
     * address and IMEI.
     */
    public static class AddressImei {

        Address address;
        String imei;

        public AddressImei(Address address, String imei) {
            this.address = address;
            this.imei = imei;
        }
    }

    /**
     * Codes held in status. A new Device starts as OFFLINE unless the full constructor supplies
     * another value.
     */
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int DATA = 2;
    public static final int REMOTE = 3;

    private String imei;

    private String ip;

    private int status = OFFLINE;

    /**
     * True selects the "host:port" form in Address.toString; false selects the "COM" form.
     */
    private boolean ipType = true;

    private String description = "";

    /**
     * Boxed so that it can stay null when the string constructor finds no parsable port.
     * getAddress unboxes it.
     */
    private Integer port;

    private Integer firmware;

    private boolean firstSim;

    private String phone1;

    private String phone2 = "";

    private String timetable = "";
    
    private String otap = "";

    private String password = "";

    private boolean tc65 = false;
    
    private String devType;    
    
    private boolean server = false;
    
    private String serverAddress = null;
    
    private boolean delivery = false;
    
    private Integer revision = 0;
    
    private String interf = "-";
    
    private String hardware = "-";
    
    private String encProt = "";
    
    private boolean callback = false;

    /**
     * Fixed serialization id. Bytes written under this value can be read back only while it stays
     * the same.
     */
    private static final long serialVersionUID = 8211817931349474982L;

    // Devices and lists of them are all that the console sends.
    private static final ObjectInputFilter DEVICES_ONLY = ObjectInputFilter.Config.createFilter("java.util.ArrayList;java.lang.Object;channelserver.Device;java.lang.Integer;java.lang.Number;!*");
    
    /**
     * Parses entries such as "imei=123". The part up to and including the first '=' is the key and
     * the rest is the value. An entry with no '=' yields an empty key, matches no branch and is
     * skipped. Fields without a matching entry keep their initializer values.
     */
    public Device(String[] device) {
        for(int i = 0; i < device.length; i++) {
            String key = device[i].substring(0, device[i].indexOf("=") + 1);
            // Branch order matters because keys are matched by substring. "description" contains
            // "ip", so it must be tested before the ip branch. A key like "ipType" contains "Type"
            // and lands in the type branch first. Only all-lower, capitalized and all-upper
            // spellings match.
            if(key.contains("imei") || key.contains("Imei") || key.contains("IMEI"))
                this.imei = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("description") || key.contains("Description") || key.contains("DESCRIPTION"))
                this.description = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("timetable") || key.contains("Timetable") || key.contains("TIMETABLE"))
                this.timetable = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("type") || key.contains("Type") || key.contains("TYPE")) {
                // "1" sets true and any other integer sets false. A non-numeric value throws
                // NumberFormatException out of the constructor, unlike port and revision below.
                this.ipType = Integer.parseInt(device[i].substring(device[i].indexOf("=") + 1)) == 1;
            }
            else if(key.contains("phone2") || key.contains("Phone2") || key.contains("PHONE2"))
                this.phone2 = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("phone1") || key.contains("Phone1") || key.contains("PHONE1"))
                this.phone1 = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("otap") || key.contains("Otap") || key.contains("OTAP"))
                this.otap = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("password") || key.contains("Password") || key.contains("PASSWORD"))
                this.password = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("tc65") || key.contains("Tc65") || key.contains("TC65")) {
                // Only the exact value "1" enables tc65. Any other text, including " 1", leaves it
                // false.
                this.tc65 = false;
                if(device[i].substring(device[i].indexOf("=") + 1).equals("1")) {
                    tc65 = true;
                }
            }
            else if(key.contains("ip") || key.contains("Ip") || key.contains("IP"))
                this.ip = device[i].substring(device[i].indexOf("=") + 1);
            else if(key.contains("port") || key.contains("Port") || key.contains("PORT")) {
                // A bad number is swallowed, so port keeps its previous value, null unless an
                // earlier port entry parsed.
                try {
                    this.port = Integer.parseInt(device[i].substring(device[i].indexOf("=") + 1));                
                }
                catch(NumberFormatException e) {}
            }
            else if(key.contains("revision") || key.contains("Revision") || key.contains("REVISION")) {
                // A bad number leaves revision at its previous value, 0 by default.
                try {
                    this.revision = Integer.parseInt(device[i].substring(device[i].indexOf("=") + 1));                
                }
                catch(NumberFormatException e) {}
            }
            else if(key.contains("interf") || key.contains("Interf") || key.contains("INTERF")) {
                this.interf = device[i].substring(device[i].indexOf("=") + 1);
            }
        }
        // Set after the loop, so no input entry can change firmware or firstSim here.
        this.firmware = 0;
        this.firstSim = true;
    }
        
    /**
     * Stores every field directly. A null otap, timetable or interf keeps the defaults "", "" and
     * "-" instead. Nulls for the other strings are stored as given.
     */
    public Device(String imei, String ip, String description, int status, int port, boolean ipType, Integer firmware, boolean firstSim,
            String ph1, String ph2, String otap, String timetable, String password, boolean tc65, boolean server, String serverAddress,
            boolean delivery, Integer revision, String interf, String hardware, String encProt, String devType, boolean callback) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.status = status;
        // The int argument is autoboxed, so port is never null on this path.
        this.port = port;
        this.ipType = ipType;
        this.firmware = firmware;
        this.firstSim = firstSim;
        this.phone1 = ph1;
        this.phone2 = ph2;
        if(otap != null)
            this.otap = otap;
        if(timetable != null)
            this.timetable = timetable;
        this.password = password;
        this.tc65 = tc65;
        this.server = server;
        this.serverAddress = serverAddress;
        this.delivery = delivery;
        this.revision = revision;
        if(interf != null)
            this.interf = interf;
        this.hardware = hardware;
        this.encProt = encProt;
        this.devType = devType;
        this.callback = callback;
    }
    
    public boolean getCallback() {
        return callback;
    }
    
    public void setCallback(boolean callback) {
        this.callback = callback;
    }
    
    public String getDevType() {
        return devType;
    }
    
    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getEncProt() {
        return encProt;
    }

    public void setEncProt(String encProt) {
        this.encProt = encProt;
    }
    
    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIP() {
        return ip;
    }

    /**
     * Returns the same field as useFirstSim.
     */
    public boolean getFirstSim() {
        return firstSim;
    }

    /**
     * Sets the ip host string. setIp(boolean) below changes ipType instead.
     */
    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPassword(String password) {this.password = password;}

    public String getPassword() {return password;}

    public int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public boolean isTC65() {return tc65;}

    public void setTC65(boolean tc65) {this.tc65 = tc65;}

    public Integer getPort() {
        return port;
    }

    public void setPort( int port) {
        this.port = port;
    }

    public boolean isIp() {
        return ipType;
    }

    public void setIp(boolean ip) {
        this.ipType = ip;
    }

    public void setFirmware(Integer firmware) {
        this.firmware = firmware;
    }

    public Integer getFirmware() {
        return firmware;
    }

    public boolean useFirstSim() {
        return firstSim;
    }

    public void setFirstSim(boolean firstSim) {
        this.firstSim = firstSim;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }
    
    public String getOTAP() {
        return otap;
    }

    public void setOTAP(String otap) {
        this.otap = otap;
    }
    
    public void setServMode(boolean server) {
        this.server = server;
    }
    
    public boolean isServerMode() {
        return this.server;
    }
    
    public void setServAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }
    
    public String getServAddress() {
        return this.serverAddress;
    }
    
    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }
    
    public boolean getDelivery() {
        return this.delivery;
    }
    
    public Integer getRevision() {
        return this.revision;            
    }
        
    public void setRevision(Integer revision) {
        this.revision = revision;
    }
    
    public String getInterface() {
        return this.interf;            
    }
        
    public void setInterface(String interf) {
        this.interf = interf;
    }
    
    public String getHardware() {
        return this.hardware;            
    }
        
    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    /**
     * The stream is closed by try-with-resources before toByteArray runs, so all buffered object
     * data is already in bos.
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try(ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(this);
            oos.flush();
        }
        return bos.toByteArray();
    }

    /**
     * The filter is set before readObject, so any class outside DEVICES_ONLY is rejected with
     * InvalidClassException. A top-level object that is not a Device throws ClassCastException.
     */
    public static Device deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            ois.setObjectInputFilter(DEVICES_ONLY);
            return (Device) ois.readObject();
        }
    }

    /**
     * The list and every Device in it are written as one object graph. A Device that appears twice
     * is written once and referenced thereafter.
     */
    public static byte[] serializeDevices(ArrayList<Device> devices) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try(ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(devices);
            oos.flush();
        }
        return bos.toByteArray();
    }

    public static ArrayList<Device> deserializeDevices(byte[] bytes) throws IOException, ClassNotFoundException {
        try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            ois.setObjectInputFilter(DEVICES_ONLY);
            // The generic cast is unchecked: element types are not verified here, only limited by
            // the filter.
            return (ArrayList<Device>) ois.readObject();
        }
    }

    /**
     * Compares ipType, description, imei, ip, otap, phone1, phone2, port, timetable, delivery and
     * devType. Status, firmware, firstSim, password, tc65, server settings, revision, interf,
     * hardware, encProt and callback are ignored. other.imei and other.timetable must be non-null
     * or a NullPointerException results.
     */
    public boolean isEqual(Device other) {
        if(other == null)
            return false;
        if(other.timetable.equals("-"))
            other.setTimetable("-");
        // A null phone2 is replaced by "" on both objects before comparing, so null and "" count
        // as equal. This also leaves both instances with phone2 set to "".
        if(other.phone2 == null) {
            other.setPhone2("");
        }
        if(phone2 == null) {
            phone2 = "";
        }
        if( other.ipType == ipType &&
            Objects.equals(description, other.description) &&
            other.imei.equals(imei) &&
            (other.ip == null ? ip == null : other.ip.equals(ip)) &&
            (other.otap == null ? otap == null : other.otap.equals(otap)) &&
            Objects.equals(other.phone1, phone1) &&
            (other.phone2 == null ? phone2 == null : other.phone2.equals(phone2)) &&
            Objects.equals(other.port, port) &&
            (other.timetable == null ? timetable == null : other.timetable.equals(timetable)) &&
            (other.delivery == delivery) &&
            (other.devType == null ? devType == null : other.devType.equals(devType))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Builds a fresh Address on each call. If port is null, unboxing throws NullPointerException.
     */
    public Device.Address getAddress() {
        return new Device.Address(ip, port, ipType);
    }

}
