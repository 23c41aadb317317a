/*
 * Drives the account window through its Swing components and checks both what it shows and what
 * ends up in the database. Before each test both tables are emptied and the home directory points
 * at a fresh temporary folder, so every test starts with no rows and no saved settings. Components
 * are found by walking the window's tree for a button text, a label text, or the only table and
 * text area. Rows are seeded and checked over separate short-lived connections, while the window
 * uses its own connection opened by logging in. Dialogs are answered through answer, which runs
 * the click on the event thread and waits for it to finish.
 */
package tools.accountmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.procar.swing.FormattedTextField;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real window against the MariaDB database that setup-db.sh creates (see README.md).
 */
class AccountManagerConsoleTest
{
	private static final String	URL	= "jdbc:mariadb://localhost:3306/accountmanager";
	private static final String	USER	= "SUPPORT";
	private static final String	PASSWORD	= "support";
	/**
	 * The message the window logs when a dialog's input gives no valid value.
	 */
	private static final String	INVALID	= "Die eingegebenen Werte sind ung\u00fcltig!";

	@TempDir
	Path	home;

	private AccountManagerConsole	frame;

	@BeforeEach
	void setUp() throws Exception
	{
		// Settings are read from and written to .accountmanagerconsole under this directory, so
		// each test starts without that file.
		System.setProperty("user.home",home.toString());
		sql("DELETE FROM ACCOUNTS");
		sql("DELETE FROM ACCOUNT_LOCKS");
	}

	@AfterEach
	void tearDown()
	{
		// Only tests that opened a window need cleanup; a connected window shows the Trennen
		// button, which is pressed to close its connection before the window is disposed.
		if (frame == null) return;
		JButton	connect = find(frame,JButton.class,b -> "Trennen".equals(b.getText()));
		if (connect != null) connect.doClick();
		frame.dispose();
	}

	@Test
	void startRestoresSettingsOrFallsBackToDefaults() throws Exception
	{
		Properties	props = new Properties();
		props.setProperty("connectionURL",URL);
		props.setProperty("username","tester");
		props.setProperty("height","300");
		// The width is stored under widtht; the bounds check below expects 400 from it.
		props.setProperty("widtht","400");
		props.setProperty("xpos","10");
		props.setProperty("ypos","20");
		Path	file = home.resolve(".accountmanagerconsole");
		try(FileOutputStream out = new FileOutputStream(file.toFile()))
		{
			props.store(out,null);
		}

		PrintStream	err = System.err;
		ByteArrayOutputStream	buf = new ByteArrayOutputStream();
		// Standard error is captured so that any message written while main starts the window
		// fails the empty-text check below.
		System.setErr(new PrintStream(buf,true));
		try
		{
			AccountManagerConsole.main(new String[0]);
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals("",buf.toString(),"every driver loads");
		// main returns no window, so the shown one is picked from all frames.
		for (Frame f : Frame.getFrames())
			if (f instanceof AccountManagerConsole && f.isVisible()) frame = (AccountManagerConsole)f;
		assertEquals("AccountManagerConsole 1.2.0",frame.getTitle());
		assertEquals(URL,field("Verbindung: ").getText());
		assertEquals("tester",field("Benutzer: ").getText());
		// Bounds come from xpos, ypos, widtht and height: 10, 20, 400, 300.
		assertEquals(new Rectangle(10,20,400,300),frame.getBounds());
		frame.dispose();

		Files.delete(file);
		frame = new AccountManagerConsole();
		assertEquals("jdbc:firebirdsql://localhost//opt/databases/accountmanager.fdb",field("Verbindung: ").getText());
		assertEquals("SUPPORT",field("Benutzer: ").getText());
		Dimension	s = Toolkit.getDefaultToolkit().getScreenSize();
		// Without settings the window takes three quarters of the screen, offset by an eighth; a
		// 1920 by 1080 screen gives x 240, y 135, width 1440, height 810.
		assertEquals(new Rectangle(s.width / 8,s.height / 8,s.width * 3 / 4,s.height * 3 / 4),frame.getBounds());
	}

	@Test
	void connectFailsWithWrongPasswordThenConnectsAndDisconnects() throws Exception
	{
		frame = new AccountManagerConsole();
		JButton	connect = button("Verbinden");
		// A refused login leaves the driver's error text in the log and the form still editable.
		login("falsch");
		assertTrue(log().getText().contains("Access denied"),log().getText());
		assertTrue(field("Passwort: ").isEnabled());
		assertEquals("Verbinden",connect.getText());

		login(PASSWORD);
		assertEquals("Trennen",connect.getText());
		assertFalse(field("Verbindung: ").isEnabled() || field("Benutzer: ").isEnabled() || field("Passwort: ").isEnabled());
		assertTrue(button("Konten anzeigen").isEnabled() && button("Konto anlegen").isEnabled());

		// The row is added after connecting; listing reads it through the window's connection.
		insert(1,"konto");
		button("Konten anzeigen").doClick();
		assertEquals(1,table().getRowCount());
		// The same button now disconnects, which also empties the table and disables listing
		// again.
		connect.doClick();
		assertEquals(0,table().getRowCount());
		assertEquals("Verbinden",connect.getText());
		assertTrue(field("Passwort: ").isEnabled());
		assertFalse(button("Konten anzeigen").isEnabled());
	}

	@Test
	void listFiltersByBrandAndNamePartInOrder() throws Exception
	{
		insert(2,"beta");
		insert(1,"gamma");
		insert(2,"alphabet");
		insert(1,"alpha");
		connected();
		// Empty filters list every row, sorted by brand and then by name; the name filter matches
		// anywhere in the name, so lph finds alpha and alphabet, and the two filters combine.
		assertEquals(List.of("1 alpha","1 gamma","2 alphabet","2 beta"),list("",""));
		assertEquals(List.of("2 alphabet","2 beta"),list("2",""));
		assertEquals(List.of("1 alpha","2 alphabet"),list("","lph"));
		assertEquals(List.of("2 alphabet"),list("2","phab"));
	}

	@Test
	void createAddsRowInOrderOrLogsInvalidInput() throws Exception
	{
		insert(7,"alpha");
		insert(9,"zulu");
		connected();

		// The dialog's fields in order are brand, name, account password, access password, last
		// change, validity days and change limit; the new row lands in sort order between the
		// seeded ones.
		answer(button("Konto anlegen"),JOptionPane.OK_OPTION,f -> fill(f,"7","mitte","pw","zugang","01.03.2026","90","3"));
		assertEquals(List.of("7 alpha","7 mitte","9 zulu"),rows());
		assertEquals("01.03.2026",table().getValueAt(1,4));
		// The table shows the day in dd.MM.yyyy form while the database column holds an SQL date.
		assertEquals("pw zugang 2026-03-01 90 3",query("SELECT ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT FROM ACCOUNTS WHERE ACCOUNT_NAME = ?","mitte"));
		// Creating an account also adds a lock row for the same brand and name with the lock id
		// dummy.
		assertEquals("7 dummy",query("SELECT BRANDCODE,LOCK_ID FROM ACCOUNT_LOCKS WHERE ACCOUNT_NAME = ?","mitte"));

		// An empty change limit gives null from its field, so nothing is stored, the invalid-input
		// message is logged and the table keeps three rows.
		answer(button("Konto anlegen"),JOptionPane.OK_OPTION,f -> fill(f,"7","leer","pw","zugang","01.03.2026","90",""));
		assertTrue(log().getText().contains(INVALID));
		assertEquals(3,table().getRowCount());
		assertEquals("3",query("SELECT COUNT(*) FROM ACCOUNTS"));
	}

	@Test
	void createRollsBackTheAccountWhenItsLockRowFails() throws Exception
	{
		// A lock row with the same brand and name already exists, so inserting the new lock row
		// fails with a duplicate key.
		sql("INSERT INTO ACCOUNT_LOCKS (BRANDCODE,ACCOUNT_NAME,LOCK_ID) VALUES (?,?,?)",7,"doppelt","x");
		connected();
		answer(button("Konto anlegen"),JOptionPane.OK_OPTION,f -> fill(f,"7","doppelt","pw","zugang","01.03.2026","90","3"));
		assertTrue(log().getText().contains("Duplicate entry"),log().getText());
		// Listing reads through the window's own connection, which would still see an insert not
		// rolled back.
		button("Konten anzeigen").doClick();
		assertEquals(0,table().getRowCount());
	}

	@Test
	void editShowsValuesAndSavesChanges() throws Exception
	{
		insert(7,"konto");
		connected();
		table().setRowSelectionInterval(0,0);
		answer(button("Konto bearbeiten"),JOptionPane.OK_OPTION,f ->
			{
				// The edit dialog holds five such fields, starting at the account password, filled
				// from the seeded row; brand and name are not among them.
				assertEquals("alt zugang 01.03.2026 90 3",String.join(" ",f.stream().map(JTextField::getText).toList()));
				fill(f,"neu","zugang2","15.04.2026","30","4");
			});
		assertEquals("neu zugang2 2026-04-15 30 4",query("SELECT ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT FROM ACCOUNTS"));
		assertEquals("neu",table().getValueAt(0,2));
		assertEquals("15.04.2026",table().getValueAt(0,4));
		// Validity days is held in the table as an Integer, not as text.
		assertEquals(30,table().getValueAt(0,5));
	}

	@Test
	void unlockIsOfferedOnlyForMarkedRowsAndClearsTheMarks() throws Exception
	{
		insert(1,"a");
		insert(1,"b");
		insert(1,"c");
		// Row a is marked by a lock id, row b only by blank values, row c by a real new password.
		sql("UPDATE ACCOUNTS SET LOCK_ID = ? WHERE ACCOUNT_NAME = ?","x","a");
		sql("UPDATE ACCOUNTS SET NEW_ACCOUNT_PASSWORD = ?,ACCOUNT_CHANGE_FAILED = ? WHERE ACCOUNT_NAME = ?"," "," ","b");
		sql("UPDATE ACCOUNTS SET NEW_ACCOUNT_PASSWORD = ? WHERE ACCOUNT_NAME = ?","neu","c");
		connected();
		JButton	enable = button("Konto freigeben");
		// Rows sort by name, so index 1 is b, whose blank values do not count as a mark, and index
		// 2 is c.
		table().setRowSelectionInterval(1,1);
		assertFalse(enable.isEnabled());
		table().setRowSelectionInterval(2,2);
		assertTrue(enable.isEnabled());

		table().setRowSelectionInterval(0,0);
		// Column 7 shows whether the row is marked.
		assertEquals(true,table().getValueAt(0,7));
		answer(enable,JOptionPane.YES_OPTION,f -> {});
		// Unlocking sets all three columns to NULL, which query writes as null.
		assertEquals("null null null",query("SELECT LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS WHERE ACCOUNT_NAME = ?","a"));
		assertEquals(false,table().getValueAt(0,7));
		assertFalse(enable.isEnabled());
	}

	@Test
	void deleteRemovesAccountAndLockRowOnlyWhenConfirmed() throws Exception
	{
		insert(1,"konto");
		sql("INSERT INTO ACCOUNT_LOCKS (BRANDCODE,ACCOUNT_NAME,LOCK_ID) VALUES (?,?,?)",1,"konto","x");
		connected();
		table().setRowSelectionInterval(0,0);
		// Declining the confirmation keeps the row both in the table and in the database.
		answer(button("Konto l\u00f6schen"),JOptionPane.NO_OPTION,f -> {});
		assertEquals(1,table().getRowCount());
		assertEquals("1",query("SELECT COUNT(*) FROM ACCOUNTS"));

		answer(button("Konto l\u00f6schen"),JOptionPane.YES_OPTION,f -> {});
		assertEquals(0,table().getRowCount());
		// A confirmed deletion removes the matching lock row too.
		assertEquals("0 0",query("SELECT (SELECT COUNT(*) FROM ACCOUNTS),(SELECT COUNT(*) FROM ACCOUNT_LOCKS)"));
	}

	@Test
	void doubleClickWritesRecordToLog() throws Exception
	{
		insert(1,"konto");
		connected();
		table().setRowSelectionInterval(0,0);
		// A click count of 2 makes this single event a double click; point 5,5 lies in the first
		// row.
		table().dispatchEvent(new MouseEvent(table(),MouseEvent.MOUSE_CLICKED,0,InputEvent.BUTTON1_MASK,5,5,2,false,MouseEvent.BUTTON1));
		// Each record value follows its label, padded to a fixed column.
		assertTrue(log().getText().contains("Kontenkennwort:          alt\nZugriffskennwort:        zugang\n"),log().getText());
	}

	@Test
	void clearLogEmptiesIt()
	{
		frame = new AccountManagerConsole();
		log().setText("Eintrag\n");
		button("Log l\u00f6schen").doClick();
		assertEquals("",log().getText());
	}

	@Test
	@SuppressWarnings("removal")
	void closeSavesSettingsWithoutPasswordAndExits() throws Exception
	{
		frame = new AccountManagerConsole();
		field("Verbindung: ").setText(URL);
		field("Benutzer: ").setText("tester");
		field("Passwort: ").setText("geheim");
		frame.setBounds(30,40,500,400);
		// checkPermission allows everything while checkExit throws, so the window's exit call
		// surfaces as a SecurityException instead of ending the test run.
		System.setSecurityManager(new SecurityManager()
			{
				public void checkPermission(Permission perm)
				{
				}

				public void checkExit(int status)
				{
					throw new SecurityException("exit " + status);
				}
			});
		try
		{
			// Closing saves the settings, disposes the window and then tries to exit; the
			// exception shows the exit was reached.
			assertThrows(SecurityException.class,() -> frame.dispatchEvent(new WindowEvent(frame,WindowEvent.WINDOW_CLOSING)));
		}
		finally
		{
			// Removed even when the assertion fails, so no later code runs under the exit-blocking
			// manager.
			System.setSecurityManager(null);
		}
		Path	file = home.resolve(".accountmanagerconsole");
		assertFalse(Files.readString(file).contains("geheim"));
		Properties	props = new Properties();
		try(FileInputStream in = new FileInputStream(file.toFile()))
		{
			props.load(in);
		}
		// The saved values match setBounds(30,40,500,400): height 400, widtht 500, xpos 30, ypos
		// 40.
		assertEquals(URL + " tester 400 500 30 40",String.join(" ",props.getProperty("connectionURL"),props.getProperty("username"),
				props.getProperty("height"),props.getProperty("widtht"),props.getProperty("xpos"),props.getProperty("ypos")));
		assertFalse(frame.isDisplayable());
	}

	/**
	 * Opens a window, connects it and lists the accounts.
	 */
	private void connected() throws Exception
	{
		frame = new AccountManagerConsole();
		login(PASSWORD);
		button("Konten anzeigen").doClick();
	}

	private void login(String password)
	{
		field("Verbindung: ").setText(URL);
		field("Benutzer: ").setText(USER);
		field("Passwort: ").setText(password);
		button("Verbinden").doClick();
	}

	private List<String> list(String brand, String account)
	{
		field("Marke:").setText(brand);
		field("Konto:").setText(account);
		button("Konten anzeigen").doClick();
		return rows();
	}

	private List<String> rows()
	{
		List<String>	rows = new ArrayList<String>();
		for (int i = 0; i < table().getRowCount(); i++) rows.add(table().getValueAt(i,0) + " " + table().getValueAt(i,1));
		return rows;
	}

	/**
	 * Presses the button on the event thread, as a user does, waits for its dialog, lets fill see
	 * the dialog's text fields, then answers with option. The answer goes through the event queue
	 * after the dialog's COMPONENT_SHOWN event, whose JOptionPane listener would otherwise reset it.
	 */
	private void answer(JButton button, int option, Consumer<List<FormattedTextField>> fill) throws Exception
	{
		// Hands the shown dialog from the event thread, where the listener runs, to the test
		// thread.
		BlockingQueue<JDialog>	shown = new LinkedBlockingQueue<JDialog>();
		AWTEventListener	listener = e ->
			{
				if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JDialog) shown.add((JDialog)e.getSource());
			};
		Toolkit.getDefaultToolkit().addAWTEventListener(listener,AWTEvent.COMPONENT_EVENT_MASK);
		// doClick blocks the event thread until the modal dialog closes; the FutureTask lets the
		// test wait for it and receive any exception it threw.
		FutureTask<Void>	click = new FutureTask<Void>(button::doClick,null);
		SwingUtilities.invokeLater(click);
		// Gives null after ten seconds without a dialog, which fails the next assertion.
		JDialog	dialog = shown.poll(10,TimeUnit.SECONDS);
		Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		assertNotNull(dialog,"no dialog");
		// The first option pane inside the dialog carries the fields and takes the answer.
		JOptionPane	pane = find(dialog,JOptionPane.class,p -> true);
		List<FormattedTextField>	fields = new ArrayList<FormattedTextField>();
		// The test never matches, so the walk adds every text field of the dialog in order.
		find(pane,FormattedTextField.class,f -> !fields.add(f));
		fill.accept(fields);
		// Setting the pane's value closes its dialog and lets the blocked click go on.
		SwingUtilities.invokeAndWait(() -> pane.setValue(option));
		// Waits until the button's action, including any refresh after the dialog, has finished,
		// so the caller's assertions see its result; a failure in the action is rethrown as an
		// ExecutionException.
		click.get(10,TimeUnit.SECONDS);
	}

	private static void fill(List<FormattedTextField> fields, String... texts)
	{
		// Fields beyond the given texts keep their current values.
		for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
	}

	private JButton button(String text)
	{
		return find(frame,JButton.class,b -> text.equals(b.getText()));
	}

	private JTextField field(String label)
	{
		// The text field is taken as the second child of the label's parent, so each label must
		// share a container with its field and come first.
		return (JTextField)find(frame,JLabel.class,l -> label.equals(l.getText())).getParent().getComponent(1);
	}

	private JTable table()
	{
		return find(frame,JTable.class,t -> true);
	}

	private JTextArea log()
	{
		return find(frame,JTextArea.class,a -> true);
	}

	private static <T> T find(Component c, Class<T> type, Predicate<T> test)
	{
		// Walks depth-first in component order, testing a component before its children, and gives
		// the first match or null.
		if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
			{
				T	found = find(child,type,test);
				if (found != null) return found;
			}
		return null;
	}

	private static void insert(int brand, String name) throws Exception
	{
		// Every seeded account gets the same two passwords, last change, 90 validity days and a
		// change limit of 3, the values the edit and double-click tests expect.
		sql("INSERT INTO ACCOUNTS (BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT)" +
				" VALUES (?,?,?,?,?,?,?)",brand,name,"alt","zugang",java.sql.Date.valueOf("2026-03-01"),90,3);
	}

	private static void sql(String sql, Object... values) throws Exception
	{
		// Each statement runs on its own connection, closed right after; with JDBC's default
		// auto-commit the change is already visible to the window's connection.
		try(Connection con = DriverManager.getConnection(URL,USER,PASSWORD); PreparedStatement stmt = prepare(con,sql,values))
		{
			stmt.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... values) throws Exception
	{
		PreparedStatement	stmt = con.prepareStatement(sql);
		// JDBC parameter indexes count from 1.
		for (int i = 0; i < values.length; i++) stmt.setObject(i + 1,values[i]);
		return stmt;
	}

	/**
	 * The first row's columns, joined by blanks.
	 */
	private static String query(String sql, Object... values) throws Exception
	{
		try(Connection con = DriverManager.getConnection(URL,USER,PASSWORD); ResultSet rs = prepare(con,sql,values).executeQuery())
		{
			// The query is expected to give at least one row; NULL columns become the text null
			// through String.join.
			rs.next();
			List<String>	columns = new ArrayList<String>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) columns.add(rs.getString(i));
			return String.join(" ",columns);
		}
	}
}
