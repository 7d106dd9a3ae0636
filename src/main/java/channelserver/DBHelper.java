/*
 * Keeps the server's device, command, GPRS-session, report and user data in a JDBC database,
 * through one static connection that every method shares. connectMySqlDb opens that connection,
 * creates and migrates the schema, and prepares the statements most methods reuse, so it must run
 * before them; reconnect reopens everything from the stored credentials. Nearly every query method
 * runs inside a two-pass loop: a SQLNonTransientConnectionException on the first pass triggers
 * reconnect and one retry, and a second failure is rethrown. The class also loads interface
 * strings from language files, writes and replays a dump with one statement per line, and imports
 * semicolon-separated .log report files in batches.
 */
package channelserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.nt.NTEventLogAppender;

import service.RemoteDevCommand;

/**
 * Контроллер хранения результатов удаленного управления
 */
public class DBHelper {
    
    /**
     * Every method uses this one connection. connectMySqlDb, connectSQLite and reconnect replace
     * it and close shuts it, so statements prepared on an older connection no longer work after a
     * swap.
     */
    private static Connection connection;                                       //Соединение к БД
    
    public static ArrayList<Integer[]> comsToRemove = new ArrayList<>();        //Очередь на удаление COM портов из сервера 

    /**
     * loadLanguage fills this array from the first 93 lines of the chosen language file. Index 36
     * is shown when no free address is found, and indices 18, 19 and 20 are matched as action
     * labels when device reports are imported.
     */
    public static String language[] = new String[93];                           //Строки интерфейса выбранного языка
    
    public final static int MSG_INFO = 1;                                       //Информационное сообщение
    public final static int MSG_TRAY = 2;                                       //Сообщение в трей
    
    /**
     * Watermark for getNewCommands. Only commands with a larger id are selected, and the watermark
     * moves to the id of each row read, so a row is not returned again once the watermark is at or
     * above its id.
     */
    private static long lastCommandId = 0;                                      //ID последней выбранной команды
    
    /**
     * connectMySqlDb prepares all of these statement fields on the connection it opens. They stay
     * null until it has run, and each reconnect prepares them again.
     */
    private static PreparedStatement updateDeviceAuthStatement;                 //Состояние и версия прошивки трекера
    private static PreparedStatement selectDeviceAuthStatement;                 //Выборка устройств по IMEI+паролю
    private static PreparedStatement updateDeviceStateStatement;                //Обновление состояния трекера
    private static PreparedStatement insertDeviceStatement;                     //Добавление трекера в систему
    private static PreparedStatement selectDeviceByImeiStatement;               //Выборка устройства по IMEI
    private static PreparedStatement selectDeviceByAddressStatement;            //Выборка устройства по IP+порту
    private static PreparedStatement selectAllDevicesStatement;                 //Выборка всех устройств
    private static PreparedStatement selectDeviceAddressStatement;              //Выборка адреса устройства по IMEI
    private static PreparedStatement updateCommandAnswerStatement;              //Обновление статуса выполнения команды
    private static PreparedStatement insertCommandAnswerStatement;              //Добавление результата выполнения команды
    private static PreparedStatement updateCommandSentStatement;                //Обновление даты отправки команды
    private static PreparedStatement selectNewCommandsStatement;                //Выборка новых команд
    private static PreparedStatement selectUserStatement;                       //Поиск юзера по логину и паролю
    private static PreparedStatement selectUserAccessStatement;                 //Поиск уровня доступа юзера
    private static PreparedStatement insertGprsConnectionStatement;             //Вставка даты подключения трекера к GPRS
    private static PreparedStatement updateGprsDisconnectionStatement;          //Обновление даты отключения трекера от GPRS
    private static PreparedStatement updateDeviceAddressStatement;              //Обновление адреса трекера
    private static PreparedStatement selectFreePortStatement;                   //Выборка первого свободного для привязки порта
    private static PreparedStatement countDeviceAddressStatement;               //Подсчет числа устройств с IP+PORT
    
    /**
     * Uses the default locale's date-time format. Dates in imported report lines must match it
     * exactly, or parsing throws and the error is printed.
     */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance();    //Формат для парсинга даты
    /**
     * Holds host, port, user and password in that order. connectMySqlDb keeps them so that
     * reconnect can reopen the same database after a dropped connection.
     */
    private static String[] dbCredentials;                                      //Кредушницы на бд
    
    /**
     * Управление грузится языком из файла
     */
    public static void loadLanguage() {                                                     
        // Stays null when the selection file is missing or unreadable, and the method then falls
        // back to the fixed default language file below.
        String lang = null;
        try {
            // Only the first line of selected.ini is used, as the name of the language file
            // without its .ini extension.
            String selected = NIOServer.getAppDir()+"lang\\selected.ini";
            FileInputStream is = new FileInputStream(selected);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            lang = br.readLine();
            br.close();
        }
        catch (IOException ex) {

        }
        // Lists the lang folder relative to the working directory. listFiles returns null when
        // that folder does not exist, so the folder must exist before this runs.
        File f = new File("lang/");
        File[] files = f.listFiles();
        ArrayList<String> languages = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].getName().split(".ini")[0].equals("selected")) {
                languages.add(files[i].getName().split(".ini")[0]);
            }
        }
        languages.clear();
        if (lang == null) {
            // Each of the first 93 lines must be a key, a space, then the text; the text after the
            // first space becomes the entry, so the line "k36 No free port" gives "No free port".
            // A file with fewer lines makes readLine return null, and a line with no space leaves
            // split with one element. Both cases throw unchecked exceptions that the IOException
            // handler does not catch.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("lang/русский.ini"), "UTF-8"))) {
                for (int i = 0; i < DBHelper.language.length; i++) {
                    DBHelper.language[i] = reader.readLine().trim().split(" ", 2)[1];
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else {
            // Parses the file named in the selection the same way as the default branch.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("lang\\"+lang+".ini"), "UTF-8"))) {
                for (int i = 0; i < DBHelper.language.length; i++) {
                    DBHelper.language[i] = reader.readLine().trim().split(" ", 2)[1];
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Загрузка БД из файла дампа
     * @return Статус успешности загрузки файла дампа
     * @throws IOException
     * @throws SQLException 
     */
    public static boolean loadDbFromDump() throws IOException, SQLException {
        String dump = NIOServer.getAppDir()+"dump.sql";                         //Путь к дампу
        Statement s = connection.createStatement();                             //Выгрузка класса для выполнения запросов к таблице (получение ссылки на объект интерфейса, реализующего класс CreateStatement)
	// All statements run inside one explicit transaction, so a failing line leaves the database as
	// it was before the load started.
	s.execute("BEGIN");                                                     //Начало транзакции
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dump), "UTF-8"))) {
            String line;
            do {
                // readLine also ends a line at a lone carriage return, which is how dumpSqlite
                // terminates each statement, so every line read here is one complete INSERT.
                line = reader.readLine();
                if (line != null) {
                    try {
                        s.executeUpdate(line);
                    }
                    catch (SQLException ex) {
                        System.out.println(line);
                        ex.printStackTrace();
                        // Prints the failing line, rolls back the whole transaction and returns
                        // false, telling the caller that nothing was loaded.
                        s.execute("ROLLBACK");
                        s.close();
                        return false;
                    }
                }
            }
            while (line != null);
        }
        // Reached only when every line succeeded. An empty dump still commits and returns true.
        s.execute("COMMIT");
        s.close();
        return true;
    }
    
    /**
     * Выборка первого найденного свободного внешнего адреса для назначения устройству
     * @return Первый найденный свободный адрес
     * @throws SQLException 
     */
    public static Device.Address getFreeIpAndPort() throws SQLException {
        // Candidate addresses are limited to WorkerThread.rulesIp and the ports from rulesPort1 to
        // rulesPort2. The first port of the range is preferred when no device holds it.
        int port = WorkerThread.rulesPort1;                                     //Текущий номер подбираемого порта
        for (int i = 0; i < 2; i++){
            try {
                //Проверка возможности использования следующего адреса
                countDeviceAddressStatement.setString(1, WorkerThread.rulesIp); //Установка параметра IP
                countDeviceAddressStatement.setInt(2, WorkerThread.rulesPort1); //Установка параметра порта
                boolean isBusy = true;                                          //Флаг занятости первого порта (по умолчанию - занят)
                try (ResultSet set = countDeviceAddressStatement.executeQuery()) {  //Выполнение запроса и получение результатов в класс для выборки
                    set.next();                                                 //Парсинг результатов запроса
                    if (set.getInt(1) < 1) isBusy = false;                      //Проверка результата запроса и снятие флага занятости изначально взятого адреса если не было дублей
                }
                if (!isBusy) return new Device.Address(WorkerThread.rulesIp, WorkerThread.rulesPort1, true);    //То возвращается адрес по умолчанию
                
                
                // Finds the smallest used port in the range whose next port is not used on that
                // IP, and proposes that next port. With rulesPort1 5000, rulesPort2 5010 and
                // devices on 5000, 5001 and 5003, the candidates are 5001 and 5003; the minimum is
                // 5001, so 5002 is returned.
                selectFreePortStatement.setString(1, WorkerThread.rulesIp);     //Установка параметра
                selectFreePortStatement.setInt(2, WorkerThread.rulesPort1);     //Установка параметра
                selectFreePortStatement.setInt(3, WorkerThread.rulesPort2);     //Установка параметра
                selectFreePortStatement.setString(4, WorkerThread.rulesIp);     //Установка параметра
                try (ResultSet set = selectFreePortStatement.executeQuery()) {
                    if (set.next()) {
                        // min() over no rows gives NULL, which getInt reads as 0, so wasNull must
                        // be checked after the read. In that case null tells the caller that no
                        // address could be given.
                        port = set.getInt(1) + 1;                               //Следующее
                        if (set.wasNull()) return null;                         //Если свободный порт в заданном диапазоне не найден

                        return new Device.Address(WorkerThread.rulesIp , port, true);    //То возвращается следующий
                    }
                }
                return new Device.Address(WorkerThread.rulesIp, port, true);    //То возвращается адрес по умолчанию
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return new Device.Address(WorkerThread.rulesIp, port, true);            //Если все удавшиеся попытки завершились неудачей, то возвращается первоначальный адрес или последний рассмотренный если соединение отвалилось
    }
    
    
    
    
///////////////////////////////////////////
/////МЕТОДЫ РАБОТЫ С ЛОКАЛЬНОЙ БАЗОЙ///////
///////////////////////////////////////////  
    /**
     * Дамп локальной БД
     * @throws IOException
     * @throws SQLException 
     */
    public static void dumpSqlite() throws IOException, SQLException {
        //Дамп основной таблицы устройств
        File f = new File(NIOServer.getAppDir()+"dump.sql");                    //Путь к дампу
        // Any earlier dump is replaced rather than added to.
        if (f.exists()) {
            f.delete();
        }
        // Each table is written as one INSERT per row into the same UTF-8 file, in the order
        // devices, devactions, gprs, the four report tables, then users. loadDbFromDump replays
        // the lines in that same order.
        try (OutputStream os = new FileOutputStream(f)) {
            try (Statement s1 = connection.createStatement()) {
                try (ResultSet i = s1.executeQuery("SELECT * FROM devices;")) {
                    if (i != null) {
                        while (i.next()) {
                            // The IMEI is written without quotes, so it goes into the statement as
                            // a numeric literal.
                            String insertQuery = "INSERT INTO devices (imei,description,state,ip,type,port,firmware,sim,phone1,phone2,timetable,otap,password,tc65,mode,serveraddress,delivery,revision,interf,hardware) VALUES ("+i.getString("imei")+",";
                            String descr = i.getString("description");
                            // wasNull refers to the column read just before it, so each nullable
                            // value is read first and tested straight after. Single quotes are
                            // removed from descriptions so they cannot end the string literal
                            // early.
                            if (i.wasNull()) insertQuery += "NULL,";
                            else insertQuery += "'"+descr.replaceAll("'", "")+"',";

                            // Numeric and boolean columns are written directly. A NULL in any of
                            // them comes out as 0 or FALSE, because getInt and getBoolean return
                            // those values for SQL NULL.
                            insertQuery += i.getInt("state")+",'"+i.getString("ip")+"',"+i.getInt("type")+","+i.getInt("port")+","+i.getInt("firmware")+","+(i.getBoolean("sim")?"TRUE":"FALSE")+",";

                            String phone1 = i.getString("phone1");
                            insertQuery += (i.wasNull()?"NULL":"'"+phone1+"'")+",";

                            String phone2 = i.getString("phone2");
                            insertQuery += (i.wasNull()?"NULL":"'"+phone2+"'")+",";

                            String timetable = i.getString("timetable");
                            insertQuery += (i.wasNull()?"NULL":"'"+timetable+"'")+",";

                            String otap = i.getString("otap");
                            insertQuery += (i.wasNull()?"NULL":"'"+otap+"'")+",";

                            String password = i.getString("password");
                            insertQuery += (i.wasNull()?"NULL":"'"+password+"'")+",";

                            insertQuery += (i.getBoolean("tc65")?"TRUE":"FALSE")+","+(i.getBoolean("MODE")?"TRUE":"FALSE")+",";

                            String servaddress = i.getString("serveraddress");
                            insertQuery += (i.wasNull()?"NULL":"'"+servaddress+"'")+",";

                            insertQuery += (i.getBoolean("delivery")?"TRUE":"FALSE")+",";

                            // Testing wasNull right after getInt keeps a NULL revision apart from
                            // a real 0.
                            int rev = i.getInt("revision");
                            insertQuery += (i.wasNull()?"NULL":rev)+",";

                            String inter = i.getString("interf");
                            insertQuery += (i.wasNull()?"NULL":"'"+inter+"'")+",";

                            String hard = i.getString("hardware");
                            insertQuery += (i.wasNull()?"NULL":"'"+hard+"'")+");";

                            // Carriage returns and newlines inside values are removed, and one
                            // carriage return ends the statement, so when the dump is read back
                            // each physical line is one statement.
                            os.write(insertQuery.replaceAll("\r", "").replaceAll("\n", "").concat("\r").getBytes("UTF-8"));
                        }
                    }
                }
            }

            //Дамп таблицы дейтвий
            try (Statement s2 = connection.createStatement()) {
                try (ResultSet i = s2.executeQuery("SELECT * FROM devactions;")) {
                    if (i != null) {
                        while (i.next()) {
                            // Action rows keep their date in milliseconds and their numeric action
                            // code; the type column is written as a boolean.
                            String insertQuery = "INSERT INTO devactions (date,action,imei,description,tc65,type,ip,port,phone1,phone2,timetable,otap) VALUES("+i.getLong("date")+","+i.getInt("action")+","+i.getString("imei")+",";

                            String descr = i.getString("description");
                            insertQuery += (i.wasNull()?"NULL":"'"+descr.replaceAll("'", "")+"'")+",";

                            insertQuery += (i.getBoolean("tc65")?"TRUE":"FALSE")+","+(i.getBoolean("type")?"TRUE":"FALSE")+",'"+i.getString("ip")+"',"+i.getInt("port")+",";

                            String phone1 = i.getString("phone1");
                            insertQuery += (i.wasNull()?"NULL":"'"+phone1+"'")+",";

                            String phone2 = i.getString("phone2");
                            insertQuery += (i.wasNull()?"NULL":"'"+phone2+"'")+",";
                            String timetable = i.getString("timetable");
                            insertQuery += (i.wasNull()?"NULL":"'"+timetable+"'")+",";

                            String otap = i.getString("otap");
                            insertQuery += (i.wasNull()?"NULL":"'"+otap+"'")+");";


                            os.write(insertQuery.replaceAll("\r", "").replaceAll("\n", "").concat("\r").getBytes("UTF-8"));
                        }
                    }
                }
            }

            //Дамп таблицы с контролем GPRS трафика
            try (Statement s3 = connection.createStatement()) {
                try (ResultSet i = s3.executeQuery("SELECT * FROM gprs;")) {
                    if (i != null) {
                        while (i.next()) {
                            // signal is in backticks in the column list because SIGNAL is a
                            // reserved word in MySQL.
                            String insertQuery = "INSERT INTO gprs (conndate,`signal`,balance,sim,disdate,traffic,imei,firmware,revision) VALUES (";

                            long conndate = i.getLong("conndate");
                            insertQuery += (i.wasNull()?"NULL":conndate)+",";

                            // Each numeric gprs column is read and tested with wasNull in turn, so
                            // open sessions keep NULL for disdate and traffic.
                            long signal = i.getInt("signal");
                            insertQuery += (i.wasNull()?"NULL":signal)+",";

                            float balance = i.getFloat("balance");
                            insertQuery += (i.wasNull()?"NULL":balance)+","+(i.getBoolean("sim")?"TRUE":"FALSE")+",";

                            long disdate = i.getLong("disdate");
                            insertQuery += (i.wasNull()?"NULL":disdate)+",";

                            long traffic = i.getInt("traffic");
                            insertQuery += (i.wasNull()?"NULL":traffic)+",";

                            // The IMEI is again written without quotes.
                            insertQuery += ""+i.getString("imei")+",";


                            long firmware = i.getInt("firmware");
                            insertQuery += (i.wasNull()?"NULL":firmware)+",";

                            long revision = i.getInt("revision");
                            insertQuery += (i.wasNull()?"NULL":revision);

                            os.write((insertQuery+");").replaceAll("\r", "").replaceAll("\n", "").concat("\r").getBytes("UTF-8"));
                        }
                    }
                }
            }
            

            //Дамп отчетных таблиц
            String[] tableNames = new String[]{"calls", "firm", "set", "sms"};//Выборка имен таблиц
            // The four report tables share the columns date, imei, description and result, so one
            // loop dumps all of them with the same statement template.
            for (int k = 0; k < tableNames.length; k++) {
                try (Statement s4 = connection.createStatement()) {
                    try (ResultSet set = s4.executeQuery("SELECT * FROM '"+tableNames[k]+"';")) {
                        if (set != null) {
                            while (set.next()) {
                                String insertQuery = "INSERT INTO `"+tableNames[k]+"` (date, imei, description, result) VALUES("+set.getLong("date")+","+set.getString("imei")+",";
                                    
                                String description = set.getString("description");
                                insertQuery += (set.wasNull()?"NULL":"'"+description.replaceAll("'", "")+"'")+",";
                                    
                                insertQuery += set.getInt("result");
                                    
                                os.write((insertQuery+");").replaceAll("\r", "").replaceAll("\n", "").concat("\r").getBytes("UTF-8"));
                            }
                        }
                    }
                }
            }
            

            //Дамп таблицы с пользователями
            try (Statement s5 = connection.createStatement()) {
                try (ResultSet i = s5.executeQuery("SELECT * FROM users;")) {
                    if (i != null) {
                        while (i.next()) {
                            // INSERT IGNORE lets a replay skip users that already exist. Without
                            // it the insert would fail, and loadDbFromDump rolls back the whole
                            // load on any failing line. The stored password digest is written
                            // unchanged.
                            String insertQuery = "INSERT IGNORE INTO users (name, password, access) VALUES('"+i.getString("name").replaceAll("'", "")+"','"+i.getString("password")+"',"+i.getInt("access");

                            os.write((insertQuery+");\r").getBytes("UTF-8"));
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Переподключение к БД с заданными параметрами
     */
    public static boolean reconnect(String cred[]) {
        // Credentials with fewer than four entries cannot give host, port, user and password, so
        // the call fails without touching the current connection.
        if (cred == null) return false;
        if (cred.length < 4) return false;
        
        // Stored before connecting, so a later retry uses the same values even if this attempt
        // fails.
        dbCredentials = cred;
        // Closes the old connection first; on success, connectMySqlDb replaces its prepared
        // statements.
        close();
        try {
            DBHelper.connectMySqlDb(cred[0], cred[1], cred[2], cred[3]);
            return true;
        }
        catch (SQLException | IOException ex) {
            // A failure shows only as the false result and a printed stack trace; the callers then
            // rethrow their own exception.
            ex.printStackTrace();
        }
        return false;
    }
    
    
    /**
     * Opens the server connection, builds and migrates the schema, then prepares the shared
     * statements. Every method that uses the statement fields depends on this having run.
     */
    public static void connectMySqlDb (String host, String port, String user, String password) throws SQLException, IOException {
        dbCredentials = new String[] {host, port, user, password};
        
        // The first connection names no schema, because the schema script may be what creates it.
        // allowMultiQueries lets one executeUpdate carry several statements separated by
        // semicolons.
        connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port+"/?user=" + user + "&password=" + password+"&allowMultiQueries=true");
        // Each line of the schema file, read relative to the working directory, runs as one
        // statement, so no statement may span lines. A failing line throws and stops the setup.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("src/DB/mysqlSchema")), "UTF-8"));) {
            String sqlCommand = reader.readLine();
            while (sqlCommand != null) {
                try(Statement s = connection.createStatement();) {
                    s.execute(sqlCommand.trim());
                }
                sqlCommand = reader.readLine();
            }
        }
        connection.close();
        // Reopens with the schema in the URL, so the unqualified table names in the statements
        // below resolve to it.
        connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port+"/irzserver?user=" + user + "&password=" + password+"&allowMultiQueries=true");
        try (Statement s = connection.createStatement();) {
            // First migration: a database without devices.devtype gets that column added to both
            // devices and devactions in one multi-statement update.
            try (ResultSet i = s.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='devices' AND column_name='devtype'");) {
                if (!i.next()) {
                    s.executeUpdate("ALTER TABLE `devices` ADD `devtype` CHAR(30); "
                            + "ALTER TABLE `devactions` ADD `devtype` CHAR(30);");
                }
            }
        }
        try (Statement s = connection.createStatement();) {
            // Second migration, keyed on commands.encapsulation. When that column is missing, it
            // is added and existing commands are set to encapsulation '1.0'; devices also gains
            // callback, so both columns arrive together.
            try (ResultSet i = s.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands' AND column_name='encapsulation'");) {
                if (!i.next()) {
                    s.executeUpdate("ALTER TABLE `commands` ADD `encapsulation` CHAR(10); "
                            + "UPDATE `commands` SET `encapsulation` = '1.0';");
                    s.executeUpdate("ALTER TABLE `devices` ADD `callback` TINYINT(1) NOT NULL DEFAULT '0';");
                }
            }
        }
        updateDeviceAuthStatement = connection.prepareStatement("update devices set state=?, firmware=?, sim=?, timetable=?, tc65=?, mode=?, serveraddress=?, revision=?, interf=?, hardware=?, encapsulation=?, devtype = ? where (imei=? AND password=?);");
        selectDeviceAuthStatement = connection.prepareStatement("SELECT ip, port, type FROM devices WHERE imei=? AND password=?;");
        updateDeviceStateStatement = connection.prepareStatement("update devices set state=? where imei=?;");
        insertDeviceStatement = connection.prepareStatement("insert into devices (imei, Description, port, state, ip, type, firmware, sim, phone1, phone2, timetable, otap, password, tc65, delivery, devtype, callback) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        selectDeviceByImeiStatement = connection.prepareStatement("select * from devices where imei=?;");
        selectDeviceByAddressStatement = connection.prepareStatement("SELECT * FROM devices WHERE ip=? and type=? and port=?;");
        selectAllDevicesStatement = connection.prepareStatement("select * from devices;");
        selectDeviceAddressStatement = connection.prepareStatement("select type, ip, port from devices where imei=?;");
        updateCommandSentStatement = connection.prepareStatement("UPDATE commands SET com_date = ?, attempts = attempts+1 WHERE id = ?");
        // maxRemAttempts is joined into the SQL text when the statement is prepared, so changing
        // it takes effect only after the next connect or reconnect.
        selectNewCommandsStatement = connection.prepareStatement("SELECT * FROM commands WHERE id > ? AND NOT command is NULL AND answer is NULL AND attempts < "+NIOServer.maxRemAttempts+";");
        updateCommandAnswerStatement = connection.prepareStatement("UPDATE commands SET answer = ?, error = ?, ans_date = ? WHERE id = ?;");
        // Copies encapsulation from the device row. When no device has the IMEI, the SELECT yields
        // no row and nothing is inserted.
        insertCommandAnswerStatement = connection.prepareStatement("INSERT INTO commands (imei, command_id, answer, ans_date, error, encapsulation) SELECT ?, ?, ?, ?, ?, encapsulation FROM devices WHERE devices.imei = ?;");
        selectUserStatement = connection.prepareStatement("select * from users where name=? AND password=? LIMIT 1;");
        selectUserAccessStatement = connection.prepareStatement("select access from users where name=?;");
        insertGprsConnectionStatement = connection.prepareStatement("insert into gprs (conndate, imei, `signal`, sim, balance, firmware, revision) values (?, ?, ?, ?, ?, ?, ?);");
        // Closes only the newest gprs row for the IMEI, and only if it is still open. MySQL
        // rejects a subquery on the table being updated, so the id list is wrapped in a derived
        // table.
        updateGprsDisconnectionStatement = connection.prepareStatement("UPDATE gprs SET gprs.traffic=?, gprs.disdate=? WHERE gprs.imei=? and gprs.disdate is null and id = (SELECT max(id) FROM (SELECT id FROM gprs where imei=?) AS mcd)");
        updateDeviceAddressStatement = connection.prepareStatement("UPDATE devices SET ip=?, port=? WHERE imei=?;");
        selectFreePortStatement = connection.prepareStatement("select min(`port`) from irzserver.devices where `port` + 1 not in (select `port` from irzserver.devices where ip = ?) and `port` between ? and ? and ip = ?;");
        countDeviceAddressStatement = connection.prepareStatement("SELECT count(*) FROM irzserver.devices where ip = ? AND port = ?;");
    }
    
    /**
     * Opens the SQLite file named ChannelServer in the application folder and reports whether it
     * is new. It prepares none of the shared statements that connectMySqlDb creates.
     */
    public static boolean connectSQLite() throws SQLException, ClassNotFoundException {
        boolean result = false;
        // Loading the driver class registers it with DriverManager before the URL is resolved.
        Class.forName("org.sqlite.JDBC");
        connection = DriverManager.getConnection("jdbc:sqlite:"+NIOServer.getAppDir()+"ChannelServer");
        NIOServer.out("connection sqlite");
        try (Statement s = connection.createStatement()) {
            try (ResultSet i = s.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='devactions';")) {
                // true when the count of tables named devactions is zero.
                result = i.getInt(1) == 0;
            }
        }
        return result;
    }
    
    //DB METHODS
   /**
     * Обновление IP адреса и порта для устройства
     * @param imei Идентификатор устройства
     * @param ipAndPort Новый адрес
     */
    public static void updDevAdress(String imei, Device.Address ipAndPort) throws SQLException {
        // Prepares its own statement on each pass, so after a reconnect the retry runs on the new
        // connection. LIMIT 1 caps the update at one row.
        for (int i = 0; i < 2; i++){
            try {
                try (PreparedStatement s = connection.prepareStatement("UPDATE devices SET type=?, ip=?, port=? WHERE imei=? LIMIT 1;")) {
                    s.setBoolean(1, ipAndPort.ipType);
                    s.setString(2, ipAndPort.host);
                    s.setInt(3, ipAndPort.port);
                    s.setString(4, imei);
                    s.executeUpdate();
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Collects the addresses of devices whose callback flag is 1, using the type column as the
     * address's IP flag.
     */
    public static List<Device.Address> getCallbackOn() throws SQLException {
        List<Device.Address> addresses = new LinkedList<>();
        for (int i = 0; i < 2; i++){
            try {
                try (PreparedStatement s = connection.prepareStatement("SELECT ip, port, type FROM devices WHERE callback = 1;")) {
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) {
                            addresses.add(new Device.Address(r.getString("ip"), r.getInt("port"), r.getBoolean("type")));
                        }
                    }
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return addresses;
    }
    
    /**
     * Вставка действий с устройством в таблицу результатов выполнения команд
     * @param action Идентификатор действия
     * @param device Объкт действия
     */
    public static void addDeviceReportEntry(int action, Device device) throws SQLException {
        // A null device writes nothing. Otherwise the row records the device's current fields with
        // the current time; addDevice logs action 0 and editDeviceReportEntry logs action 2.
        if (device == null) {
            return;
        }
        for (int i = 0; i < 2; i++){
            try {
                try (PreparedStatement s = connection.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                    s.setLong(1, System.currentTimeMillis());
                    s.setInt(2, action);
                    s.setString(3, device.getImei());
                    s.setString(4, device.getDescription());
                    s.setBoolean(5, device.isTC65());
                    s.setBoolean(6, device.isIp());
                    s.setString(7, device.getIP());
                    s.setInt(8, device.getPort());
                    s.setString(9, device.getPhone1());
                    s.setString(10, device.getPhone2());
                    s.setString(11, device.getTimetable());
                    s.setString(12, device.getOTAP());
                    s.setString(13, device.getDevType());
                    s.executeUpdate();
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Вставка действий изменения настроек в таблицу результатов выполнения команд
     * @param old Старая версия настроек устройства
     * @param newD Новая версия настроек устройства
     */
    public static void editDeviceReportEntry(Device old, Device newD) throws SQLException {
        // Unchanged settings write nothing. Otherwise two action-2 rows with the same timestamp
        // are written, the new state first and the old one second. This is the same-timestamp
        // pairing that importDevicesReport restores for continuation rows. There is no reconnect
        // retry here, so a dropped connection reaches the caller directly.
        if (old.isEqual(newD)) {
            return;
        }
        long dateToUse = System.currentTimeMillis();
        try (PreparedStatement s = connection.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            for (Device i: new Device[]{newD, old}) {
                s.setLong(1, dateToUse);
                s.setInt(2, 2);
                s.setString(3, i.getImei());
                s.setString(4, i.getDescription());
                s.setBoolean(5, i.isTC65());
                s.setBoolean(6, i.isIp());
                s.setString(7, i.getIP());
                s.setInt(8, i.getPort());
                s.setString(9, i.getPhone1());
                s.setString(10, i.getPhone2());
                s.setString(11, i.getTimetable());
                s.setString(12, i.getOTAP());
                s.setString(13, i.getDevType());
                s.executeUpdate();
            }
        }
    }
    
    /**
     * Groups pending commands by IMEI. A command is pending while it has a body, has no answer and
     * has fewer attempts than the configured maximum.
     */
    public static HashMap<String, ArrayList<RemoteDevCommand>> getNewCommands() throws SQLException {
        HashMap<String, ArrayList<RemoteDevCommand>> out = new HashMap<>();
        for (int i1 = 0; i1 < 2; i1++){
            try {
                // Reads only ids above the watermark. Reading ids 7, 8 and 9 leaves lastCommandId
                // at 9, so the next call asks for id > 9 and does not see these rows again, even
                // if they stay unanswered.
                selectNewCommandsStatement.setLong(1, lastCommandId);
                ResultSet s = selectNewCommandsStatement.executeQuery();
                while (s.next()) {
                    RemoteDevCommand c = new RemoteDevCommand(s.getBytes("command"), s.getInt("attempts"), s.getBoolean("interrupt"), s.getLong("queued"), s.getLong("id"), s.getString("encapsulation"));
                    String imei = s.getString("imei");
                    // computeIfAbsent creates the list for an IMEI on first use, so commands keep
                    // the order in which the query returned them.
                    out.computeIfAbsent(imei, k -> new ArrayList<>()).add(c);
                    lastCommandId = s.getLong("id");
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i1 == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return out;
    }
    
    /**
     * Stamps the send time and adds one to attempts; the new-command query compares attempts
     * against the configured maximum.
     */
    public static void updCommandSent(long id) throws SQLException {
        for (int i = 0; i < 2; i++){
            try {
                updateCommandSentStatement.setLong(1, System.currentTimeMillis());
                updateCommandSentStatement.setLong(2, id);
                updateCommandSentStatement.executeUpdate();
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Stores the answer bytes, the error flag and the answer time on the command row with the
     * given id. No row changes if the id is unknown.
     */
    public static void updCommandAns(long id, byte[] answer, boolean err, long date) throws SQLException {
        for (int i = 0; i < 2; i++){
            try {
                updateCommandAnswerStatement.setBytes(1, answer);
                updateCommandAnswerStatement.setBoolean(2, err);
                updateCommandAnswerStatement.setLong(3, date);
                updateCommandAnswerStatement.setLong(4, id);
                updateCommandAnswerStatement.executeUpdate();
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Inserts a new commands row for an answer the device sent on its own, keyed by its
     * command_id. The IMEI is bound twice: once as a value, and once to find the device whose
     * encapsulation is copied.
     */
    public static void insDeviceAns(String imei, int id, byte[] answer, long date, boolean err) throws SQLException {
        for (int i = 0; i < 2; i++){
            try {
                insertCommandAnswerStatement.setString(1, imei);
                insertCommandAnswerStatement.setInt(2, id);
                insertCommandAnswerStatement.setBytes(3, answer);
                insertCommandAnswerStatement.setLong(4, date);
                insertCommandAnswerStatement.setBoolean(5, err);
                insertCommandAnswerStatement.setString(6, imei);
                insertCommandAnswerStatement.executeUpdate();
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Binds the same values as insDeviceAns, but only queues the row on the shared statement;
     * nothing reaches the database until insDeviceAnsBatchCommit runs.
     */
    public static void insDeviceAnsBatch(String imei, int id, byte[] answer, long date, boolean err) throws SQLException {
        for (int i = 0; i < 2; i++){
            try {
                insertCommandAnswerStatement.setString(1, imei);
                insertCommandAnswerStatement.setInt(2, id);
                insertCommandAnswerStatement.setBytes(3, answer);
                insertCommandAnswerStatement.setLong(4, date);
                insertCommandAnswerStatement.setBoolean(5, err);
                insertCommandAnswerStatement.setString(6, imei);
                insertCommandAnswerStatement.addBatch();
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Sends every row queued by insDeviceAnsBatch in one batch. Queued rows belong to the
     * statement object that existed when they were queued, and a reconnect replaces that object.
     */
    public static void insDeviceAnsBatchCommit() throws SQLException {
        for (int i = 0; i < 2; i++){
            try {
                insertCommandAnswerStatement.executeBatch();
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Метод проверки статуса аутентификации устройства 
     * @param imei IMEI девайса
     * @param password Пароль девайса
     * @return Валидность аутентификации
     * @throws SQLException
     */
    public static Device.Address isAuthenticated (String imei, String password) throws SQLException {    
        // Returns the stored address of the device only when both IMEI and password match;
        // otherwise null.
        for (int i = 0; i < 2; i++){
            selectDeviceAuthStatement.setString(1, imei);                       //Вставка параметра в запрос
            selectDeviceAuthStatement.setString(2, password);                   //Вставка параметра в запрос
            try (ResultSet s = selectDeviceAuthStatement.executeQuery()) {      //Поиск устройства по IMEI+паролю
                if (s.next()) {                                                 //В случае успеха возвращается адрес
                    return new Device.Address(s.getString(1), s.getInt(2), s.getBoolean(3));
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                // Here the second-pass check comes first, but the effect matches the other
                // methods: one reconnect and retry, then the exception.
                if (i == 1) {
                    throw ex;
                }
                if (reconnect(dbCredentials)) {
                    continue;
                }
                throw ex;
            }
        }
        return null;
    }
    
    /**
     * Вывод сообщения в РС лог
     * @param msg Текст отправляемого сообщения
     * @param level Уровень логирования(график в панели событий)
     */
    public static void addEventMessage(String msg, Level level) {
        //Отправка сообщения
        final String logName = "iRZ Collector server";
        // Looked up by a fixed name, so every call reaches the same logger and its appenders.
        Logger logger = org.apache.log4j.Logger.getLogger(logName);                    //Получение логгера по ключу
        // The pattern writes only the message and a line separator, with no level or time.
        PatternLayout layout = new PatternLayout("%m%n");
        if (!logger.getAllAppenders().hasMoreElements()) {                      //Приемник добавляется один раз
            logger.addAppender(new org.apache.log4j.nt.NTEventLogAppender(logName, layout));
        }
        // The message is always logged at ERROR, so the level argument acts only as a threshold:
        // INFO, WARN or ERROR let it through, while FATAL or OFF suppress it.
        logger.setLevel(level);
        logger.error(msg);
    }
    
    /**
     * Запись состояния, версии прошивки и таймаута устройства в БД с одновременной авторизацией
     * @param imei ИД устройства
     * @param pass Пароль устройства
     * @param status Состояние устройства ON/OFF
     * @param firmware Версия прошивки устройства
     * @param sim Доступны ли команды по SMS/GSM устройству
     * @param timetable Таймаут устройства
     * @param tc65 Является ли используемый модем TC65i
     * @param serverAddress Сервер устройства
     * @param revision Версия железа
     * @param interf Медиумный интерфейс устройства
     * @param hardware Идентификатор устройства
     * @return Валидность аутентификации
     */
    public static Device.Address doAuthentification(String imei, String pass, int status, Integer firmware, Boolean sim, String timetable, boolean tc65, boolean mode, String serverAddress, Integer revision, String interf, String hardware, String encapsulation, String devtype) throws SQLException {
        // The update both refreshes the device's reported state and checks its credentials,
        // because it matches only when IMEI and password are both right. More than zero affected
        // rows counts as success, and the stored address is then read back.
        for (int i = 0; i < 2; i++){
            try {
                updateDeviceAuthStatement.setInt(1, status);
                // setInt and setBoolean unbox firmware, sim and revision, so a null in any of them
                // throws NullPointerException before the query runs.
                updateDeviceAuthStatement.setInt(2, firmware);
                // The sim column stores the opposite of the flag passed in: true from the device
                // is written as false.
                updateDeviceAuthStatement.setBoolean(3, !sim);
                updateDeviceAuthStatement.setString(4, timetable);
                updateDeviceAuthStatement.setBoolean(5, tc65);
                updateDeviceAuthStatement.setBoolean(6, mode);
                updateDeviceAuthStatement.setString(7, serverAddress);
                updateDeviceAuthStatement.setInt(8, revision);
                updateDeviceAuthStatement.setString(9, interf);
                updateDeviceAuthStatement.setString(10, hardware);
                updateDeviceAuthStatement.setString(11, encapsulation);
                updateDeviceAuthStatement.setString(12, devtype);
                updateDeviceAuthStatement.setString(13, imei);
                updateDeviceAuthStatement.setString(14, pass);
                if (updateDeviceAuthStatement.executeUpdate() > 0 ){
                    return getPortAndIP(imei);
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 1) {
                    throw ex;
                }
                if (reconnect(dbCredentials)) {
                    continue;
                }
                throw ex;
            }
        }
        return null;
    }
    
    /**
     * Метод обновления состояния трекера в БД
     * @param imei ИД устройства
     * @param stateFlag Состояние устройства 0 = OFF / 1 = ON
     * @throws SQLException Ошибка работы с БД
     */
    public static void setState(String imei, int stateFlag) throws SQLException {
        // Writes stateFlag straight into the state column; setAllOffline writes 0 into every row.
        for (int i = 0; i < 2; i++){
            try {
                updateDeviceStateStatement.setInt(1, stateFlag);
                updateDeviceStateStatement.setString(2, imei);
                updateDeviceStateStatement.executeUpdate();
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Метод получения данных об устройстве
     * @param deviceImei ИД нужного клиента
     * @return Найденный клиент или NULL
     * @throws SQLException Ошибка во время запроса к БД
     */
    public static Device getDevice(String deviceImei) throws SQLException {
        Device client = null;                                                   //Заготовка под возвращаемое устройство
        String phone2;                                                          //Заготовка под второй номер телефона
        for (int i = 0; i < 2; i++) {                                           //Запрос повторяется в случае первого сбоя БД
            selectDeviceByImeiStatement.setString(1, deviceImei);               //Установка параметра для извлечения
            try (ResultSet set = selectDeviceByImeiStatement.executeQuery()) {  //Установка набора результатов на следующую стадию
                if (set != null && set.next()) {                                //Если что-то было найдено
                    phone2 = "";                                                //По умолчанию принимается значение пустого номера
                    if (set.getString("phone2") != null) {                      //Если найден второй номер
                        phone2 = set.getString("phone2");                       //Заполняется поле второго номера
                    }

                    // phone2 and otap are turned from NULL into empty strings here, unlike in
                    // getDevices, so callers get empty strings rather than null for these two
                    // fields.
                    client = new Device(set.getString("imei"),                  //Заполняется поле IMEI
                            set.getString("ip"), set.getString("description"),  //Заполняется поле IP адреса и описания
                            set.getInt("state"), set.getInt("port"),
                            set.getBoolean("type"), set.getInt("firmware"),
                            set.getBoolean("sim"), set.getString("phone1"),
                            phone2, (set.getString("otap") == null)?"":set.getString("otap"),
                            set.getString("timetable"), set.getString("password"),
                            set.getBoolean("tc65"), set.getBoolean("mode"),
                            set.getString("serveraddress"), set.getBoolean("delivery"),
                            set.getInt("revision"), set.getString("interf"),
                            set.getString("hardware"), set.getString("encapsulation"),
                            set.getString("devtype"), set.getBoolean("callback"));
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 1) {
                    throw ex;
                }
                // The reconnect result is ignored. If the reconnect fails, the second pass still
                // runs, and any exception it raises is rethrown.
                reconnect(dbCredentials);
            }
        }
        return client;
    }
    
    /**
     * Метод получения данных об устройстве
     * @param addr Адрес искомого устройства
     * @return Найденный клиент или NULL
     * @throws SQLException Ошибка во время запроса к БД
     */
    public static Device getDevice(Device.Address addr) throws SQLException {
        Device client = null;                                                   //Заготовка под возвращаемое устройство
        String phone2;                                                          //Заготовка под второй номер телефона
        for (int i = 0; i < 2; i++) {                                           //Запрос повторяется в случае первого сбоя БД
            // Matches host, IP flag and port together, so a COM device and an IP device with the
            // same host and port are told apart. Only the first matching row is used.
            selectDeviceByAddressStatement.setString(1, addr.host);                 //Установка параметра для извлечения
            selectDeviceByAddressStatement.setBoolean(2, addr.ipType);
            selectDeviceByAddressStatement.setInt(3, addr.port);
            try (ResultSet set = selectDeviceByAddressStatement.executeQuery()) {  //Установка набора результатов на следующую стадию
                if (set != null && set.next()) {                                //Если что-то было найдено
                    phone2 = "";                                                //По умолчанию принимается значение пустого номера
                    if (set.getString("phone2") != null) {                      //Если найден второй номер
                        phone2 = set.getString("phone2");                       //Заполняется поле второго номера
                    }

                    client = new Device(set.getString("imei"),                  //Заполняется поле IMEI
                            set.getString("ip"), set.getString("description"),  //Заполняется поле IP адреса и описания
                            set.getInt("state"), set.getInt("port"),
                            set.getBoolean("type"), set.getInt("firmware"),
                            set.getBoolean("sim"), set.getString("phone1"),
                            phone2, (set.getString("otap") == null)?"":set.getString("otap"),
                            set.getString("timetable"), set.getString("password"),
                            set.getBoolean("tc65"), set.getBoolean("mode"),
                            set.getString("serveraddress"), set.getBoolean("delivery"),
                            set.getInt("revision"), set.getString("interf"),
                            set.getString("hardware"), set.getString("encapsulation"),
                            set.getString("devtype"), set.getBoolean("callback"));
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 1) {
                    throw ex;
                }
                reconnect(dbCredentials);
            }
        }
        return client;
    }
    
    /**
     * Метод проверки использования доставки для устройства
     * @param deviceImei ИД нужного клиента
     * @return Флаг доставки устройства или false, если устройство не найдено
     * @throws SQLException Ошибка во время запроса к БД
     */
    public static boolean isDevDeliver(String deviceImei) throws SQLException {
        // false is also the answer for an unknown IMEI, so a missing device looks the same as one
        // with delivery switched off.
        boolean client = false;                                                 //Заготовка под возвращаемый флаг
        for (int i = 0; i < 2; i++) {                                           //Запрос повторяется в случае первого сбоя БД
            try (PreparedStatement s = connection.prepareStatement("select delivery from devices where imei=?;")) {
                s.setString(1, deviceImei);
                try (ResultSet set = s.executeQuery()) {
                    if (set != null && set.next()) {                                //Если что-то было найдено
                        client = set.getBoolean("delivery");
                    }
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
            break;
        }
        return client;
    }
    
    /**
     * Метод получения данных об устройстве
     * @param phone Телефон искомого устройства
     * @return Найденный клиент или NULL
     * @throws SQLException Ошибка во время запроса к БД
     */
    public static Device getDeviceByPhone(String phone) throws SQLException {
        Device client = null;                                                   //Заготовка под возвращаемое устройство
        String phone2;                                                          //Заготовка под второй номер телефона
        for (int i = 0; i < 2; i++) {                                           //Запрос повторяется в случае первого сбоя БД
            // Either phone column may match. When several devices share the number, only the first
            // row returned is used.
            try (PreparedStatement s = connection.prepareStatement("select * from devices where phone1=? OR phone2=?;")) {
                s.setString(1, phone);
                s.setString(2, phone);
                try (ResultSet set = s.executeQuery()) {
                    if (set.next()) {
                        phone2 = "";
                        if (set.getString("phone2") != null) {
                            phone2 = set.getString("phone2");
                        }

                        client = new Device(set.getString("imei"),
                                set.getString("ip"), set.getString("description"),
                                set.getInt("state"), set.getInt("port"),
                                set.getBoolean("type"), set.getInt("firmware"),
                                set.getBoolean("sim"), set.getString("phone1"),
                                phone2, (set.getString("otap") == null)?"":set.getString("otap"),
                                set.getString("timetable"), set.getString("password"),
                                set.getBoolean("tc65"), set.getBoolean("mode"),
                                set.getString("serveraddress"), set.getBoolean("delivery"),
                                set.getInt("revision"), set.getString("interf"),
                                set.getString("hardware"), set.getString("encapsulation"),
                                set.getString("devtype"), set.getBoolean("callback"));
                    }
                    break;
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return client;
    }
    
    /**
     * Выборка адресов всех устройств из БД
     * @return Массив адресов с IMEI устройств
     * @throws SQLException 
     */
    public static Device.AddressImei[] getPortsAndIPs() throws SQLException {
        ArrayList<Device.AddressImei> ips = new ArrayList<>();//Список выбранных адресов
        for (int i = 0; i < 2; i++) {
            try (Statement s = connection.createStatement()){
                // Columns come back as type, ip, port, imei, and are rearranged into Address(host,
                // port, IP flag) paired with the IMEI.
                try (ResultSet set = s.executeQuery("select type, ip, port, imei from devices;")) {
                    while (set.next()) {            
                        ips.add(new Device.AddressImei(new Device.Address(set.getString(2), set.getInt(3), set.getBoolean(1)), set.getString(4)));
                    }
                    // break sits inside the try, so only a completed read ends the loop; an
                    // exception skips it and goes to the retry check.
                    break;
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        Device.AddressImei[] output = new Device.AddressImei[ips.size()];
        ips.toArray(output);
        return output;
    }
    
    /**
     * Returns the ip and port of every COM device (type 0 with a non-empty ip) as one flat array
     * of pairs, reading ip as an integer. Rows with ip '3', port 1 and ip '5', port 2 give [3, 1,
     * 5, 2], so the result length is always even.
     */
    public static Integer[] getBusyComs() throws SQLException {
        ArrayList<Integer> ips = new ArrayList<>();                             //Интовый массив выбранных портов
        for (int i = 0; i < 2; i++) {
            try (Statement s = connection.createStatement()) {
                try (ResultSet set = s.executeQuery("select ip, port from devices where type=0 AND ip IS NOT null AND ip != '';")) {
                    while (set.next()) {
                        ips.add(set.getInt(1));
                        ips.add(set.getInt(2));
                    }
                    break;
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        Integer[] output = new Integer[ips.size()];
        ips.toArray(output);
        return output;
    }
    
    /**
     * Returns null when the IMEI is unknown. doAuthentification returns this result after a
     * successful credential match.
     */
    public static Device.Address getPortAndIP(String imei) throws SQLException {
        Device.Address output = null;
        for (int i = 0; i < 2; i++) {
            selectDeviceAddressStatement.setString(1, imei);                    //Установка параметра в запросе
            try (ResultSet set = selectDeviceAddressStatement.executeQuery()) { //Выполнение запроса
                if (set.next()) {                                               //Если результат был вернут
                    output = new Device.Address(set.getString(2), set.getInt(3), set.getBoolean(1)); //Получение результата
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return output;                                                        //Вывод итогового результата
    }
    
    /**
     * Метод добавления клиента в таблицу устройств локальной БД
     * @param dev
     * @return Валидность добавления в БД
     * @throws SQLException
     */
    public static boolean addDevice (Device dev) throws SQLException {
        // A COM device's worker thread starts before anything is stored, and the database write
        // below happens regardless of the thread.
        if (!dev.isIp()) {                                                      //Для COM устройств
            WorkerThread.startAppCOMThread(dev, null);                          //Запускается COM поток
            NIOServer.out("appCOM thread started");
        }
        else {                                                                  //А для IP устройств задается порт и IP
            // An IP device with a null, empty or "0" address is given one from the configured
            // rules. Without rules, or without a free port, the device is rejected with the
            // localized message at index 36 and nothing is stored.
            if (dev.getIP() == null || dev.getIP().isEmpty() || dev.getIP().equals("0")) {
                Device.Address addr = null;
                if (WorkerThread.rulesIp != null) {                                 //Если IP задан в правилах
                    addr = getFreeIpAndPort();                                  //То ищется первый доступный порт и IP
                }
                if (addr == null) {                                             //Если порт не был найден
                    DBHelper.addEventMessage(language[36], Level.ERROR);        //То устройство не привязывается к порту
                    return false;                                               //С выводом об ошибке
                }
                dev.setIP(addr.host);                                              //Установка IP для устройства
                dev.setPort(addr.port);                                            //Установка порта для устройства
            }
            // Opens a listening socket for the device's address before the device is stored. An
            // IOException here is ignored, so the device is still saved if the socket could not
            // open.
            try {
                NIOAppServer.addServerSocket(new Device.Address(dev.getIP(), dev.getPort(), true));              //Запуск сервера, слушающего адрес устройства
            }
            catch (IOException ex) {
            }
        }
        
        // Looked up once, before the retry loop. An existing device keeps its other stored
        // settings, and only its address is updated.
        Device tempClient = getDevice(dev.getImei());                              //Состояние устройства, если оно существует
        for (int i = 0; i < 2; i++){
            try {
                if (tempClient == null) {                                       //Если найденное устройство пустое
                    insertDeviceStatement.setString(1, dev.getImei());
                    insertDeviceStatement.setString(2, dev.getDescription());
                    // Port and firmware are bound as strings, and the sim column is always set to
                    // true for a new device.
                    insertDeviceStatement.setString(3, dev.getPort().toString());
                    insertDeviceStatement.setString(5, dev.getIP());
                    insertDeviceStatement.setInt(4, dev.getStatus());
                    insertDeviceStatement.setBoolean(6, dev.isIp());
                    insertDeviceStatement.setString(7, dev.getFirmware().toString());
                    insertDeviceStatement.setBoolean(8, true);
                    insertDeviceStatement.setString(9, dev.getPhone1());
                    insertDeviceStatement.setString(10, dev.getPhone2());
                    insertDeviceStatement.setString(11, dev.getTimetable());
                    // A blank OTAP value is stored as NULL, an empty password is replaced by a
                    // fixed default, and a null device type becomes an empty string.
                    insertDeviceStatement.setString(12, (dev.getOTAP().trim().isEmpty())?null:dev.getOTAP());
                    insertDeviceStatement.setString(13, (dev.getPassword().isEmpty())?"5492":dev.getPassword());
                    insertDeviceStatement.setBoolean(14, dev.isTC65());
                    insertDeviceStatement.setBoolean(15, dev.getDelivery());
                    insertDeviceStatement.setString(16, (dev.getDevType() == null)?"":dev.getDevType());
                    insertDeviceStatement.setBoolean(17, dev.getCallback());
                    insertDeviceStatement.executeUpdate();
                    // Both the insert branch and the update branch log action 0 for the device.
                    DBHelper.addDeviceReportEntry(0, dev);                         //Выводится событие создание устройства
                }
                else {
                    updateDeviceAddressStatement.setString(1, dev.getIP());     //Установка параметра IP
                    updateDeviceAddressStatement.setInt(2, dev.getPort());      //Установка параметра порта
                    updateDeviceAddressStatement.setString(3, dev.getImei());   //Установка параметра IMEI
                    updateDeviceAddressStatement.executeUpdate();               //Апдейт адреса у найденного устройства
                    DBHelper.addDeviceReportEntry(0, dev);                         //Выводится событие обновление устройства
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return true;                                                          //Устройство добавлено в БД
    }
    
///////////////////////////////////////////
////////////МЕТОДЫ РАБОТЫ С GPRS///////////
///////////////////////////////////////////
    /**
     * Запись даты начала подключения устройства к GPRS
     * @param imei ИД устройства
     * @param signal Уровень сигнала GSM
     * @param sim SIM карта
     * @param balance Баланс SIM карты
     * @param firmware Версия прошивки
     * @param revision Версия железа
     * @param date Дата подключения
     * @throws SQLException 
     */
    public static void addGPRSConnectionEntry(String imei, Integer signal, boolean sim, String balance, Integer firmware, Integer revision, long date) throws SQLException { //Запись в БД даты начала соединения
        // -1 marks an unparsable balance and is written as NULL, so a parsed balance of exactly -1
        // is also stored as NULL. For example, "12.50" is written as 12.5, while "n/a" becomes
        // NULL.
        float balanceValue = -1;
        try {
            balanceValue = Float.parseFloat(balance);
        }
        catch (NumberFormatException ex) {}
        for (int i = 0; i < 2; i++){
            try {
                insertGprsConnectionStatement.setLong(1, date);                 //Вставка даты подключения
                insertGprsConnectionStatement.setString(2, imei);               //Вставка ИД устройства
                // setInt unboxes signal, firmware and revision, so none of them may be null.
                insertGprsConnectionStatement.setInt(3, signal);                //Вставка уровня сигнала
                insertGprsConnectionStatement.setBoolean(4, sim);               //Вставка состояния SIM карты
                if (balanceValue == -1) insertGprsConnectionStatement.setNull(5, java.sql.Types.FLOAT);
                else insertGprsConnectionStatement.setFloat(5, balanceValue);   //Вставка баланса
                insertGprsConnectionStatement.setInt(6, firmware);              //Вставка версии прошивки
                insertGprsConnectionStatement.setInt(7, revision);              //Вставка версии железа
                insertGprsConnectionStatement.execute();                        //Выполнение запроса
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Запись даты завершения соединения и количества переданных во время подключения данных
     * @param imei ИД устройства
     * @param traffic Количество переданных данных
     * @param date Дата завершения подключения
     * @param batch Режим обновления БД
     * @throws SQLException 
     */
    public static void addGPRSDisconnectionEntry(String imei, Integer traffic, long date, boolean batch) throws SQLException { //Запись в БД даты завершения соединения и количества переданных данных
        // Without a traffic figure the session stays open, for example when flushGPRSStats finds
        // no counter for a connection.
        if (traffic == null) {
            return;
        }
        for (int i = 0; i < 2; i++){
            try {
                // If the newest gprs row for the IMEI is already closed, nothing is updated, so a
                // disconnect never closes an older open session.
                updateGprsDisconnectionStatement.setInt(1, traffic);            //Вставка кол-во переданных данных
                updateGprsDisconnectionStatement.setLong(2, date);              //Вставка даты завершения соединения
                updateGprsDisconnectionStatement.setString(3, imei);            //Вставка ИД устройства
                updateGprsDisconnectionStatement.setString(4, imei);            //Вставка ИД устройства
                // In batch mode the row waits on the shared statement until executeBatchDisconnect
                // runs.
                if (!batch) updateGprsDisconnectionStatement.executeUpdate();   //Выполнение запроса
                else updateGprsDisconnectionStatement.addBatch();               //Отложенное выполнение запроса
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    public static void executeBatchDisconnect() throws SQLException {
        // Has no reconnect retry of its own. flushGPRSStats wraps it in a retry loop that rebuilds
        // the whole batch after a reconnect.
        updateGprsDisconnectionStatement.executeBatch();
    }
    
///////////////////////////////////////////
////////НАЧАЛО РАБОТЫ С ОТЧЕТНОЙ БД////////
///////////////////////////////////////////     
    /**
     * Сброс данных по GPRS устройству при выключении сервера
     * @throws SQLException 
     */
    public static void flushGPRSStats() throws SQLException {
        // One timestamp closes every open session, so they all end at the same moment.
        long date = System.currentTimeMillis();
        if (NIOServer.imeiOnline == null || NIOServer.traffic == null) return;
        for (int ik = 0; ik < 2; ik++) {
            try {
                // imeiOnline maps a key to the IMEI string, and the same key looks up the byte
                // count in traffic. addGPRSDisconnectionEntry skips keys that have no count.
                for (Map.Entry i: NIOServer.imeiOnline.entrySet()) {//При выключении
                    DBHelper.addGPRSDisconnectionEntry((String)i.getValue(), NIOServer.traffic.get(i.getKey()), date, true); //Записывается завершение всех текущих сессий
                }
                executeBatchDisconnect();                                       //И оставшийся трафик
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (ik == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Вставка результата выполнения действия по записи данных в устройство
     * @param client Устройство над которым производилось действие
     * @param done Статус выполнения действия
     * @throws IOException
     * @throws SQLException 
     */
    public static void addSettingsEntry(Device client, int done) throws IOException, SQLException {
        if (client == null) {
            return;
        }
        for (int i = 0 ; i < 2; i++) {
            try {
                // set is in backticks because SET is a reserved word in SQL.
                try (PreparedStatement statement = connection.prepareStatement("insert into `set` (date, imei, description, result) values (?, ?, ?, ?);")) {
                    statement.setLong(1, System.currentTimeMillis());
                    statement.setString(2, client.getImei());
                    statement.setString(3, client.getDescription());
                    statement.setInt(4, done);
                    statement.execute();
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Вставка результата выполнения действия по отправке SMS
     * @param client Устройство над которым производилось действие
     * @param done Статус выполнения действия
     * @throws IOException
     * @throws SQLException 
     */
    public static void addSMSEntry(Device client, int done) throws IOException, SQLException {
        if (client == null) {
            return;
        }
        for (int i = 0 ; i < 2; i++) {
            try {
                try (PreparedStatement statement = connection.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);")) {
                    // Binds the date as its decimal string rather than as a long; the value is
                    // still the current time in milliseconds.
                    statement.setString(1, System.currentTimeMillis()+"");
                    statement.setString(2, client.getImei());
                    statement.setString(3, client.getDescription());
                    statement.setInt(4, done);
                    statement.execute();
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Вставка результата выполнения действия по обновлению прошивки, не чаще раза в 5 секунд
     * @param client Устройство над которым производилось действие
     * @param done Статус выполнения действия
     * @throws IOException
     * @throws SQLException 
     */
    public static void addUpdFirmEntry(Device client, int done) throws IOException, SQLException {
        for (int i = 0 ; i < 2; i++) {
            // Reads the newest firm row for the device, so that repeated entries can be throttled.
            try (PreparedStatement s = connection.prepareStatement("SELECT date FROM firm WHERE imei=? ORDER BY DATE DESC LIMIT 1")) {
                s.setString(1, client.getImei());
                try (ResultSet set = s.executeQuery()) {
                    long lastdate;
                    if (set != null && set.next()) lastdate = Long.parseLong(set.getString("date"));
                    else lastdate = 0;
                    
                    long curtime = System.currentTimeMillis();
                    // Drops entries closer than 5000 ms to the last one. With a last date of
                    // 1000000, an attempt at 1004000 differs by 4000 and is skipped, while one at
                    // 1006000 is stored. A device with no rows uses 0, so its first entry always
                    // passes.
                    if (curtime - lastdate <= 5000) break;
                    
                    try (PreparedStatement statement = connection.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);")) {
                        statement.setLong(1, System.currentTimeMillis());
                        statement.setString(2, client.getImei());
                        statement.setString(3, client.getDescription());
                        statement.setInt(4, done);
                        statement.execute();
                    }
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    /**
     * Вставка результата выполнения действия по исходящему дозвону
     * @param client Устройство над которым производилось действие
     * @param done Статус выполнения действия
     * @throws IOException
     * @throws SQLException 
     */
    public static void addCallEntry(Device client, int done) throws IOException, SQLException {
        if (client == null) {
            return;
        }
        for (int i = 0 ; i < 2; i++) {
            try {
                // Same shape as the other report inserts; a null device writes nothing.
                try (PreparedStatement statement = connection.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);")) {
                    statement.setLong(1, System.currentTimeMillis());
                    statement.setString(2, client.getImei());
                    statement.setString(3, client.getDescription());
                    statement.setInt(4, done);
                    statement.execute();
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
    }
    
    
    
    
///////////////////////////////////////////
//////////МЕТОДЫ РАБОТЫ С АРХИВОМ//////////
///////////////////////////////////////////    
    /**
     * Проход по файловым отчетам удаленного управления и сброс их в БД на сервере
     * @param type Тип отчета: 0 - дозвоны, 1 - SMS, 2 - обновление прошивки, 3 - запись настроек
     */
    private static void importReportFiles(int type) throws IOException, SQLException {
        // type picks both the source folder and the target table, in the same order: 0 calls, 1
        // sms, 2 firm, 3 set. Any other value returns at once.
        File f;
        switch (type) {
            case 0:
                f = new File("reports\\remotecontrol\\calls\\");                //Объект папки с файлами дозвонов
                break;
            case 1:
                f = new File("reports\\remotecontrol\\sms\\");                  //Объект папки с файлами SMS
                break;
            case 2:
                f = new File("reports\\remotecontrol\\upd\\");                  //Объект папки с файлами обновления прошивки
                break;
            case 3:
                f = new File("reports\\remotecontrol\\settings\\");             //Объект папки с файлами записи в устройство
                break;
            default:
                return;
        }
        if (!f.exists()) {
            return;
        }
        String[] files = f.list();                                              //Выборка отчетных файлов
        // A missing or empty folder means there is nothing to import, and no statement is
        // prepared.
        if (files == null || files.length == 0) {
            return;
        }
        
        PreparedStatement statement = null;
        // The statement is prepared with a reconnect retry before any file is opened; the batch
        // itself is sent without one.
        for (int i = 0; i < 2; i++) {
            try {
                switch (type) {
                    case 0: 
                        statement = connection.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);");
                        break;
                    case 1:
                        statement = connection.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);");
                        break;
                    case 2:
                        statement = connection.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);");
                        break;
                    case 3:
                        statement = connection.prepareStatement("insert into `set` (date, imei, description, result) values (?, ?, ?, ?);");
                        break;
                    default:
                        return;
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        
        // Files are read in 1024-byte chunks. The text after a chunk's last newline is carried
        // into the next chunk, so a record split across two chunks is joined before parsing.
        byte[] rawData = new byte[1024];
        for (String file: files) {                                              //Проход по файлам отчетов
            if (file.endsWith(".log")) {
                File subF = new File(f.getPath()+"\\"+file);
                String temp = "";
                InputStream is = new FileInputStream(subF);
                do {
                    try {
                        int read = is.read(rawData);
                        if (read < 0) {
                            break;
                        }
                        String data = new String(rawData, 0, read, "UTF-8");

                        if (!temp.isEmpty()) {
                            data = temp+data;
                        }
                        // A chunk with no newline at all is held back whole and put in front of
                        // the next chunk.
                        if (data.lastIndexOf("\n") < 0) {                        //Без перевода строки весь блок ждет продолжения
                            temp = data;
                            continue;
                        }
                        // The carried tail starts with the newline itself, so after joining, the
                        // first element of the split is empty and the field-count check drops it.
                        String uncompleteFrame = data.substring(data.lastIndexOf("\n"), data.length());
                        temp = uncompleteFrame;
                        data = data.substring(0, data.lastIndexOf("\n"));
                        for (String call: data.split("\n")) {
                            // The -1 limit keeps trailing empty fields, so "date;imei;;0" still
                            // has 4 fields, with an empty description. Each line is
                            // date;imei;description;result, and the date must match dateFormat.
                            String[] fields = call.split(";", -1);
                            if (fields.length == 4) {
                                long dbDate = dateFormat.parse(fields[0]).getTime();
                                statement.setLong(1, dbDate);
                                statement.setString(2, fields[1]);
                                statement.setString(3, fields[2]);
                                statement.setInt(4, Integer.parseInt(fields[3]));
                                statement.addBatch();
                            }
                        }
                    }
                    catch (SQLException | ParseException | NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                while (is.available() > 0);
                is.close();
            }
        }
        // All files share one batch, which is sent after every file has been read.
        statement.executeBatch();   
        statement.close();      
    }
    
    /**
     * Imports device action logs from the devices_in_system folder into devactions. Each line must
     * have 12 semicolon-separated fields; lines of any other width are skipped.
     */
    private static void importDevicesReport() throws FileNotFoundException, IOException, SQLException {
        File f = new File("reports\\devices_in_system\\");                      //Объект папки с файлами таблицы устройств
        if (!f.exists()) {
            return;
        }
        String files[] = f.list();                                              //Заготовка под выборку файлов
        if (files == null || files.length == 0) {
            return;
        }
                
        byte[] rawData = new byte[1024];
        PreparedStatement statement = null;                                     //Стейтмент для импорта отчетов серверного журнала
        try {
            for (int i = 0; i < 2; i++){
                try {
                    // Prepared with only twelve of the devactions columns, so imported rows leave
                    // devtype unset.
                    statement = connection.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                    break;
                }
                catch (SQLNonTransientConnectionException ex) {
                    if (i == 0) {
                        if (reconnect(dbCredentials)) {
                            continue;
                        }
                    }
                    throw ex;
                }
            }
            for (String file: files) {
                if (file.endsWith(".log")) {
                    File subF = new File(f.getPath()+"\\"+file);
                    String temp = "";
                    InputStream is = new FileInputStream(subF);
                    // curDate and curImei remember the last edit row of the file, so that later
                    // rows with an empty date can be stored as its other half.
                    long curDate = 0;
                    String curImei = "";
                    do {
                        try {
                            int read = is.read(rawData);
                            if (read < 0) {
                                break;
                            }
                            String data = new String(rawData, 0, read, "UTF-8");

                            if (!temp.isEmpty()) {
                                data = temp+data;
                            }
                            if (data.lastIndexOf("\n") < 0) {                        //Без перевода строки весь блок ждет продолжения
                                temp = data;
                                continue;
                            }
                            String uncompleteFrame = data.substring(data.lastIndexOf("\n"), data.length());
                            temp = uncompleteFrame;
                            data = data.substring(0, data.lastIndexOf("\n"));
                            for (String row: data.split("\n")) {
                                String fields[] = row.split(";", -1);
                                if (fields.length != 12) {
                                    continue;
                                }
                                // An empty date marks the continuation of the previous edit: the
                                // row reuses that edit's date and IMEI and is always stored as
                                // action 2.
                                if (fields[0].trim().isEmpty()) {
                                    statement.setLong(1, curDate);
                                    statement.setInt(2, 2);
                                    statement.setString(3, curImei);
                                }
                                else {
                                    statement.setLong(1, dateFormat.parse(fields[0].trim()).getTime());
                                    // An edit may be written as the number 2 or as the localized
                                    // label at index 20; either form updates the context used by
                                    // continuation rows.
                                    if (fields[1].equals(String.valueOf(2)) || fields[1].equals(language[20])) {
                                        curDate = dateFormat.parse(fields[0].trim()).getTime();
                                        curImei = fields[2];
                                    }
                                    try {
                                        // The action is read as a number when possible. Otherwise
                                        // the localized labels at indices 20, 19 and 18 map to 2,
                                        // 1 and 0, and an unknown label skips the row.
                                        statement.setInt(2, Integer.parseInt(fields[1]));
                                    }
                                    catch (NumberFormatException ex) {
                                        if (fields[1].equals(language[20])) {
                                            statement.setInt(2, 2);
                                        }
                                        else if (fields[1].equals(language[19])) {
                                            statement.setInt(2, 1);
                                        }
                                        else if (fields[1].equals(language[18])) {
                                            statement.setInt(2, 0);
                                        }
                                        else {
                                            continue;
                                        }
                                    }
                                    
                                    statement.setString(3, fields[2]);
                                }
                
                                statement.setString(4, fields[3]);
                                // tc65 is true only for the text 1, and the type flag is true only
                                // for IP; any other text gives false.
                                statement.setBoolean(5, fields[4].equals("1"));
                                statement.setBoolean(6, fields[5].equals("IP"));
                                // COM addresses lose their prefix: ip "COM3" is stored as "3" and
                                // port "COM4" as 4.
                                statement.setString(7, (fields[6].startsWith("COM"))?fields[6].substring(3):fields[6]);
                                statement.setInt(8, (fields[7].startsWith("COM"))?Integer.parseInt(fields[7].substring(3)):Integer.parseInt(fields[7]));
                                statement.setString(9, fields[8]);
                                statement.setString(10, fields[9]);
                                statement.setString(11, fields[10]);
                                statement.setString(12, fields[11]);
                                statement.addBatch();
                            }
                        }
                        catch (SQLException | ParseException | NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                    while (is.available() > 0);
                    is.close();
                    // Each file's rows are sent as soon as that file is finished, unlike
                    // importReportFiles, which sends one batch at the end.
                    statement.executeBatch();   
                }
            }
            if (statement != null) {
                statement.close();      
            }
        }
        catch (SQLException | IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs the six imports in a fixed order, each in its own try, so a failing import does not
     * stop the rest.
     */
    public static void importRepsToDB() {
        //Запуск процедуры импорта отчетов по прибору учета на основную БД
        try {
            importDevicesReport();
        }
        catch (IOException | SQLException ex) {
            ex.printStackTrace();
        }
        //Запуск процедуры импорта отчетов по дозвонам на основную БД
        try {
            importReportFiles(0);
        }
        catch (IOException | SQLException ex) {
            ex.printStackTrace();
        }
        //Запуск процедуры импорта отчетов по СМС на основную БД
        try {
            importReportFiles(1);
        }
        catch (IOException | SQLException ex) {
            ex.printStackTrace();
        }
        //Запуск процедуры импорта отчетов по загрузке на основную БД
        try {
            importReportFiles(2);
        }
        catch (IOException | SQLException ex) {
            ex.printStackTrace();
        }
        //Запуск процедуры импорта отчетов по записи данных на основную БД
        try {
            importReportFiles(3);
        }
        catch (IOException | SQLException ex) {
            ex.printStackTrace();
        }
        //Запуск процедуры импорта отчетов по GPRS на основную БД
        try {
            importGprsReports();
        }
        catch (IOException | SQLException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Expects one subfolder per device under the gprs reports folder, each holding files named by
     * IMEI with a .log extension.
     */
    private static void importGprsReports() throws SQLException, FileNotFoundException, IOException {
        File f = new File("reports\\gprs\\");                                   //Объект папки с файлами отчетов GPRS
        if (!f.exists()) {
            return;
        }
        String[] files = f.list();
        if (files == null || files.length == 0) {
            return;
        }
        
        // Prepares the statement with a reconnect retry before any file is opened; the batch at
        // the end has no retry.
        PreparedStatement s = null;
        for (int i = 0; i < 2; i++){
            try {
                s = connection.prepareStatement("insert into gprs (conndate, imei, `signal`, balance, sim, disdate, traffic) values (?, ?, ?, ?, ?, ?, ?);");
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        
        byte[] rawData = new byte[1024];
        for (String device: files) {
            File deviceDir = new File(f.getPath()+"\\"+device);
            String[] reports = deviceDir.list();
            if (reports == null || reports.length == 0) {
                continue;
            }
            for (String report: reports) {                                      //Проход по файлам отчета
                if (report.endsWith(".log")) {                                  //Все нужные данные хранятся в файлах с расширением .log
                    File subF = new File(deviceDir.getPath()+"\\"+report);      //Запись имени целевого файла
                    // The IMEI is the file name up to .log; for example, 123456789012345.log gives
                    // 123456789012345.
                    String deviceImei = report.substring(0, report.indexOf(".log"));   //Запись ИД устройства, на котором производился опрос баланса
                    String temp = "";                                           //Временная строка с остатками некомплектной записи
                    InputStream is = new FileInputStream(subF);                 
                    do {                                                        //Прогон файла блоками по 1024 байта
                        try {
                            int read = is.read(rawData);                        //Запись байтов в буфер
                            if (read < 0) {
                                break;
                            }
                            String data = new String(rawData, 0, read, "UTF-8"); //Перевод прочитанных данных в строку
                            if (!temp.isEmpty()) {
                                data = temp+data;                               //В случае остатков, добавляется неполная запись
                            }
                            if (data.lastIndexOf("\n") < 0) {                        //Без перевода строки весь блок ждет продолжения
                                temp = data;
                                continue;
                            }
                            String uncompleteFrame = data.substring(data.lastIndexOf("\n"), data.length());//Поиск перехода на новую строку (ведь писались они в 1024 байта)
                            temp = uncompleteFrame;                             //Остаток переносится в следующую итерацию
                            data = data.substring(0, data.lastIndexOf("\n"));   //Полезные данные из всего прочитанного - убирается то, что уже не понадобится в следующий раз
                            for (String str: data.split("\n")) {                //Прогон по полученным сообщениям каждого файла
                                if (str.isEmpty()) {
                                    continue;
                                }
                                String fields[] = str.split(";", -1);           //Разбивка данных на отдельные запросы

                                // Six fields hold a complete session: signal;balance;connect
                                // date;sim;disconnect date;traffic. The sim column is set to true
                                // only when the sim field is 0.
                                if (fields.length == 6) {
                                    s.setLong(1, dateFormat.parse(fields[2]).getTime());//Запись даты подключения
                                    s.setString(2, deviceImei);                    //Запись ИД опрашиваемого устройства
                                    s.setInt(3, Integer.parseInt(fields[0]));   //Запись сигнала GSM устройства
                                    s.setBoolean(5, fields[3].equals("0"));     //Запись типа
                                    // An empty balance field is stored as NULL instead of failing
                                    // the number parse.
                                    if (!fields[1].isEmpty()) {
                                        s.setDouble(4, Double.parseDouble(fields[1]));//Запись баланса устройства
                                    }
                                    else {
                                        s.setNull(4, java.sql.Types.FLOAT);
                                    }
                                    s.setLong(6, dateFormat.parse(fields[4]).getTime());//Запись даты отключения
                                    s.setInt(7, Integer.parseInt(fields[5]));   //Запись трафика от устройства
                                    s.addBatch();                               //Добавление запроса в пакет
                                }
                                else if (fields.length == 2) {
                                    s.setNull(1, java.sql.Types.INTEGER);       //Запись даты подключения
                                    s.setString(2, deviceImei);                    //Запись ИД опрашиваемого устройства
                                    s.setNull(3, java.sql.Types.INTEGER);       //Запись сигнала GSM устройства
                                    s.setNull(4, java.sql.Types.FLOAT);         //Запись баланса устройства
                                    s.setNull(5, java.sql.Types.BOOLEAN);       //Запись типа
                                    s.setLong(6, dateFormat.parse(fields[0]).getTime());//Запись даты отключения
                                    s.setInt(7, Integer.parseInt(fields[1]));   //Запись трафика от устройства
                                    s.addBatch();                               //Добавление запроса в пакет
                                }
                                else if (fields.length == 4) {
                                    s.setLong(1, dateFormat.parse(fields[2]).getTime());//Запись даты подключения
                                    s.setString(2, deviceImei);                    //Запись ИД опрашиваемого устройства
                                    s.setInt(3, Integer.parseInt(fields[0]));   //Запись сигнала GSM устройства
                                    s.setBoolean(5, fields[3].equals("0"));     //Запись типа
                                    if (!fields[1].isEmpty()) {
                                        s.setDouble(4, Double.parseDouble(fields[1]));//Запись баланса устройства
                                    }
                                    else {
                                        s.setNull(4, java.sql.Types.FLOAT);
                                    }
                                    s.setNull(6, java.sql.Types.INTEGER);       //Запись даты отключения
                                    s.setNull(7, java.sql.Types.INTEGER);       //Запись трафика от устройства
                                    s.addBatch();                               //Добавление запроса в пакет
                                }
                            }
                        }
                        catch (SQLException | ParseException | NumberFormatException ex)  {
                            ex.printStackTrace();
                        }
                    }
                    while (is.available() > 0);                                 //Конец файлового потока
                    is.close();
                }
            }
        }
        // Rows from all devices go into one batch, which is sent after every folder has been read.
        s.executeBatch();                                                       //Выполнение отложенных записей
        s.close();                                                              //Закрытие стейтмента
    }
    
///////////////////////////////////////////
//////МЕТОДЫ БАЛАНСА/СИГНАЛА/ТАБЛИЦ//////
///////////////////////////////////////////  
    /**
     * Получение актуального состояния баланса SIM
     * @return Массив "ИД устройства - баланс SIM"
     * @throws SQLException 
     */
    public static HashMap<String, String> getAllBalance() throws SQLException {
        HashMap<String, String> out = new HashMap<>();                          //Место для вывода таблицы БД
        for (int i = 0; i < 2; i++){
            try (Statement s = connection.createStatement()){                   //Поиск по БД открытых интервалов на передачу данных
                // For each IP device (type 1), picks the gprs row or rows with the latest connect
                // date. When two rows share that date, the one read last wins in the map. Balances
                // come back as text and may be null.
                try (ResultSet set = s.executeQuery("SELECT g.imei, g.balance FROM gprs g JOIN (SELECT imei, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei) m ON g.imei = m.imei AND g.conndate = m.conndate")) {
                    if (set != null && set.next()) {
                        do {
                            out.put(set.getString("imei"), set.getString("balance"));
                        }
                        while (set.next());
                    }
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
            break;
        }
        return out;
    }
    
    /**
     * Получение баланса SIM для конкретного устройства
     * @param imei Целевое устройство
     * @return Последний актуальный результат баланса симки для него
     * @throws SQLException 
     */
    public static String getBalance(String imei) throws SQLException {
        String out = null;
        for (int i = 0; i < 2; i++){
            // Takes the newest row by id, which is the most recently inserted session and not
            // necessarily the latest connect date. Returns null when the device has no gprs rows.
            try (PreparedStatement s = connection.prepareStatement("SELECT balance FROM gprs WHERE imei=? ORDER BY id DESC LIMIT 1")){
                s.setString(1, imei);
                try (ResultSet set = s.executeQuery()) {
                    if (set != null && set.next()) {
                        out = set.getString("balance");
                    }
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
            break;
        }
        return out;
    }
    
    /**
     * Получение уровня сигнала GSM устройства
     * @param imei Целевое устройство
     * @return Последний актуальный результат сигнала сети у устройства
     * @throws SQLException 
     */
    public static int getSignalLevel(String imei) throws SQLException {
        // 99 is returned when the device has no gprs rows, while a row with a NULL signal gives 0
        // from getInt.
        int out = 99;
        for (int i = 0; i < 2; i++){
            try (PreparedStatement s = connection.prepareStatement("SELECT `signal` FROM gprs WHERE imei=? ORDER BY id DESC LIMIT 1")){
                s.setString(1, imei);
                try (ResultSet set = s.executeQuery()) {
                    if (set != null && set.next()) {
                        out = set.getInt("signal");
                    }
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
            break;
        }
        return out;
    }
    
    /**
     * Получение актуального состояния уровня сигнала GSM связи
     * @return Уровень сигнала GSM устройства (0 - 31)
     * @throws SQLException 
     */
    public static HashMap<String, String> getAllSignals() throws SQLException {
        HashMap<String, String> out = new HashMap<>();                          //Место для вывода таблицы БД
        for (int i = 0; i < 2; i++){
            try (Statement s = connection.createStatement()){                   //Поиск по БД открытых интервалов на передачу данных
                // Uses the same latest-connection selection as getAllBalance, returning signal
                // levels as text.
                try (ResultSet set = s.executeQuery("SELECT g.imei, g.`signal` FROM gprs g JOIN (SELECT imei, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei) m ON g.imei = m.imei AND g.conndate = m.conndate")) {
                    if (set != null && set.next()) {
                        do {
                            out.put(set.getString("imei"), set.getString("signal"));
                        }
                        while (set.next());
                    }
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
            break;
        }
        return out;
    }
    
    public static ArrayList<Device> getDevices() throws SQLException {
        ArrayList<Device> deviceTable = new ArrayList<>();                                      //Заготовка под таблицу устройств
        for (int i1 = 0; i1 < 2; i1++) {
            // Reuses the prepared select-all statement. Unlike getDevice, NULL phone2 and otap
            // values are passed on as null. Column labels match regardless of case, so IMEI and
            // imei read the same column.
            try (ResultSet set = selectAllDevicesStatement.executeQuery()) {    //Выполнение запроса
                while (set.next()) {                                            //Пока есть результат в выборке БД
                    Device temp = new Device(set.getString("IMEI"),             //Создание временного объекта класса устройства
                            set.getString("IP"), set.getString("Description"),  //Заполнение базовых полей
                            set.getInt("state"), set.getInt("port"),
                            set.getBoolean("type"), set.getInt("firmware"),
                            set.getBoolean("sim"), set.getString("phone1"),
                            set.getString("phone2"), set.getString("otap"),
                            set.getString("timetable"), set.getString("password"),
                            set.getBoolean("tc65"), set.getBoolean("mode"),
                            set.getString("serveraddress"), set.getBoolean("delivery"),
                            set.getInt("revision"), set.getString("interf"),
                            set.getString("hardware"), set.getString("encapsulation"),
                            set.getString("devtype"), set.getBoolean("callback"));
                    deviceTable.add(temp);                                      //Добавление объекта устройства в возвращаемую таблицу
                }
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i1 == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
            break;
        }
        return deviceTable;                                                     //Возврат полученных объектов
    }
    
    
    /**
     * При запуске сервера все устройства считаются отключенными
     * @throws SQLException
     */
    public static void setAllOffline() throws SQLException {
        for (int i = 0; i < 2; i++) {
            // Sets every device to state 0, whatever its previous value.
            try (PreparedStatement s = connection.prepareStatement("update devices set state=0;")){//Обновление статуса
                s.execute();                                                    //Выполнение запроса
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
            break;
        }
    }
    
///////////////////////////////////////////
///////////МЕТОДЫ ПРОВЕРКИ ЗАПРОСОВ///////////
///////////////////////////////////////////  
    /**
     * Добавление пользователя в БД
     * @param login Админский логин
     * @param password Админский пароль
     * @param access Уровень админа
     * @return Статус добавления юзера
     * @throws SQLException 
     */
    public static boolean addUser (String login, String password, int access) throws SQLException {
        try {
            // The password is replaced by its MD5 digest, turned back into a string by UTF-8
            // decoding. checkUser applies the same steps, so the stored value and a later check
            // compare equal. If MD5 is unavailable, the password is stored as given.
            MessageDigest digester = MessageDigest.getInstance("MD5");
            try {
                password = new String(digester.digest(password.getBytes("UTF-8")), "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                password = new String(digester.digest(password.getBytes()));
            }
        }
        catch (NoSuchAlgorithmException ex) {
            
        }
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement s = connection.prepareStatement("insert into users (name, password, access) values (?, ?, ?);");) {
                s.setString(1, login);
                s.setString(2, password);
                // access is bound as its decimal string.
                s.setString(3, access+"");
                s.executeUpdate();
                // Returns true after any successful insert; SQL errors other than a dropped
                // connection propagate to the caller.
                return true;
            }
            catch (SQLNonTransientConnectionException ex) {
                if (i == 0) {
                    if (reconnect(dbCredentials)) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return false;
    }
    
    /**
     * Проверка существования указанного пользователя в БД
     * @param login Админский логин
     * @param password Админский пароль
     * @return Статус нахождения юзера
     */
    public static boolean checkUser (String login, String password) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            try {
                // Must match the transformation in addUser exactly, including the charset used to
                // decode the digest, or no stored user will match.
                password = new String(digester.digest(password.getBytes("UTF-8")), "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                password = new String(digester.digest(password.getBytes()));
            }
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        
        try {
            for (int i = 0; i < 2; i++) {
                // LIMIT 1 in the query makes a single matching row enough. Any SQLException,
                // including a second dropped connection, ends in false.
                selectUserStatement.setString(1, login);
                selectUserStatement.setString(2, password);
                try (ResultSet r = selectUserStatement.executeQuery()) {
                    if (r != null && r.next()) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                catch (SQLNonTransientConnectionException ex) {
                    if (i == 0) {
                        if (reconnect(dbCredentials)) {
                            continue;
                        }
                    }
                    throw ex;
                }
            }
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Проверка отсутствия в БД пользователей
     * @return true, если в БД нет ни одного пользователя
     */
    public static boolean isUsersEmpty() {
        try {
            for (int i = 0; i < 2; i++) {
                try (Statement s = connection.createStatement()) {
                    // Any row means users exist. On a database error the method returns false, the
                    // same answer as when users exist.
                    try (ResultSet r = s.executeQuery("select * from users;")) {
                        if (r != null && r.next()) {
                            return false;
                        }
                        else {
                            return true;
                        }
                    }
                }
                catch (SQLNonTransientConnectionException ex) {
                    if (i == 0) {
                        if (reconnect(dbCredentials)) {
                            continue;
                        }
                    }
                    throw ex;
                }
            }
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Метод получения уровня доступа пользователя
     * @param name Имя искомого пользователя
     * @return Уровень доступа пользователя
     */
    public static int getUserAccess(String name) {
        try {
            for (int i = 0; i < 2; i++) {
                // -1 stands both for an unknown name and for a database error.
                selectUserAccessStatement.setString(1, name);
                try (ResultSet r = selectUserAccessStatement.executeQuery()) {
                    if (r != null && r.next()) {
                        return r.getInt(1);
                    }
                    else {
                        return -1;
                    }
                }
                catch (SQLNonTransientConnectionException ex) {
                    if (i == 0) {
                        if (reconnect(dbCredentials)) {
                            continue;
                        }
                    }
                    throw ex;
                }
            }
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return -1;
    }
    
///////////////////////////////////////////
//////////МЕТОДЫ ЗАВЕРШЕНИЯ И ЛОГОВ///////////
///////////////////////////////////////////
    /**
     * Метод закрытия соединения к БД
     */
    public static void close() {
        try {
            // connection is null before any connect, and closing is then skipped. A failed close
            // is only logged as a warning.
            if (connection != null) {
                connection.close();
            }
        }
        catch (SQLException ex) {
            NIOServer.log(java.util.logging.Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }
}
