/*
 * A Swing desktop tool that connects to a database over JDBC and lets a user list, create, edit,
 * unlock and delete rows of an ACCOUNTS table, together with their rows in ACCOUNT_LOCKS. All
 * actions share one connection, which is opened lazily and has auto-commit turned off. Each write
 * action runs its statements, rereads the affected row through readAccount where the row still
 * exists, and commits. It then updates the in-memory AccountModel behind the table; on failure it
 * rolls back and writes the error to the log area. The connect button must be used first, because
 * the list and create buttons stay disabled until a connection exists, while edit, delete and
 * unlock follow the table selection. The connection URL, user name and window bounds are kept in a
 * properties file in the user's home directory, read by the constructor and written when the
 * window closes.
 */
package tools.accountmanager;

import de.procar.swing.FormattedTextField;
import de.procar.swing.text.DateDocument;
import de.procar.swing.text.StringDocument;
import de.procar.util.NormalizedDate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Main window; it owns all widgets, the table model and the shared connection, and every action
 * below runs on the event thread from a button or listener.
 */
public class AccountManagerConsole extends JFrame
{
    private static final String	TITLE	               = "AccountManagerConsole 1.2.0";
    private static final String	APP_INFO	       = "AccountManagerConsole 1.2.0\nCopyright (c) 2017 Example Corp";
    
    /**
     * File name only; loadProperties and processWindowEvent append it to the user.home directory.
     */
    private static final String	PROP_FILE	       = ".accountmanagerconsole";
    
    /**
     * Property keys for the saved login fields; the password is never stored under any key.
     */
    private static final String	CONNECTION_URL	       = "connectionURL";
    private static final String	USERNAME	       = "username";
    
    /**
     * Keys for the frame bounds; they are stored on close and applied only when all four are
     * present and parse as integers.
     */
    private static final String	HEIGHT	               = "height";
    private static final String	WIDTH	               = "widtht";
    private static final String	XPOS	               = "xpos";
    private static final String	YPOS	               = "ypos";
    
    /**
     * Login inputs read by getConnection; they are disabled while a connection is open, so the
     * open connection always matches what they show.
     */
    private FormattedTextField	connectionURLField     = new FormattedTextField(String.class);
    private FormattedTextField	usernameField          = new FormattedTextField(String.class);
    private JPasswordField	passwordField          = new JPasswordField();
    
    /**
     * Filter inputs for getAccounts, disabled until a connection is made; a null value from either
     * one means that filter is not applied.
     */
    private FormattedTextField	brandField             = new FormattedTextField(Integer.class);
    private FormattedTextField	accountField           = new FormattedTextField(new StringDocument(100));
    
    /**
     * Shared output for both writeLog overloads; it is append-only apart from the clear button.
     */
    private JTextArea	logArea	               = new JTextArea();
    
    private JTable	accountTable	       = new JTable();
    
    /**
     * Single model instance for the table; every action changes rows through it so the table is
     * notified.
     */
    private AccountModel	accountModel	       = new AccountModel();
    
    /**
     * Shared connection, null while disconnected; only getConnection creates it and only
     * closeConnection resets it to null, and the connect handler uses the null check as its state.
     */
    private Connection	connection	       = null;
    
    /**
     * One row of ACCOUNTS, filled by readAccount. A reread fills the same instance in place, so
     * the object held by the model and the selected row stay the same object.
     */
    private static class AccountInfo implements Comparable<AccountInfo>
    {
        public int brandCode;
        public String accountName;
        public String accountPassword;
        public String accessPassword;
        /**
         * Stays null when LAST_CHANGE is SQL NULL on the first read.
         */
        public NormalizedDate	lastChange;
        public int validityDays;
        public int changeLimit;
        /**
         * Derived in readAccount from LOCK_ID being non-blank; it is not a column of its own.
         */
        public boolean locked;
        public String newAccountPassword;
        public String accountChangeFailed;
        
        /**
         * Builds the multi-line text written to the log on a double-click. The new-password and
         * failure lines keep their labels but leave the value blank when it is null or only
         * whitespace.
         */
        public String toString()
        {
        	StringBuilder	buf = new StringBuilder();
        	buf.append("Marke:                   ");
        	buf.append(brandCode);
        	buf.append("\n");
        	
        	buf.append("Konto:                   ");
        	buf.append(accountName);
        	buf.append("\n");
        	
        	buf.append("Kontenkennwort:          ");
        	buf.append(accountPassword);
        	buf.append("\n");
        	
        	buf.append("Zugriffskennwort:        ");
        	buf.append(accessPassword);
        	buf.append("\n");
        	
        	buf.append("neues Kontenkennwort:    ");
        	if (newAccountPassword != null && newAccountPassword.trim().length() > 0)
        		buf.append(newAccountPassword);
        	buf.append("\n");
        	
        	buf.append("\u00c4nderung fehlgeschlagen: ");
        	if (accountChangeFailed != null && accountChangeFailed.trim().length() > 0)
        		buf.append(accountChangeFailed);
        	buf.append("\n");
        	
        	return buf.toString();
        }

		/**
		 * Orders by brand code, then by account name with null treated as an empty string, the
		 * same keys as the queries' ORDER BY. For example, brands 3 and 7 give 3 - 7 = -4, so
		 * brand 3 sorts first; equal brands fall back to String.compareTo on the names.
		 */
		@Override
		public int compareTo(AccountInfo o)
		{
			if (brandCode == o.brandCode)
			{
				String	s1 = (accountName != null ? accountName : "");
				String	s2 = (o.accountName != null ? o.accountName : "");
				return s1.compareTo(s2);
			}
			else return (brandCode - o.brandCode);
		}
    }
    
    /**
     * Table model over a list of AccountInfo. The list may be null, which shows an empty table,
     * and table row indexes are used directly as list indexes.
     */
    private static class AccountModel extends AbstractTableModel
    {
        /**
         * Null until the first listing or add, and set back to null by a disconnect.
         */
        private List<AccountInfo> accounts;
        
        public int getRowCount()
        {
            return (accounts != null ? accounts.size() : 0);
        }
        
        public int getColumnCount()
        {
            // Ten columns; getColumnName, getValueAt and getColumnClass must stay in step for
            // indexes 0 to 9.
            return 10;
        }
        
        public String getColumnName(int col)
        {
            switch(col)
            {
                case 0 :
                    return "Marke";
                case 1 :
                    return "Konto";
                case 2 :
                    return "Kontenkennwort";
                case 3 :
                    return "Zugriffskennwort";
                case 4 :
                    return "letzte \u00c4nderung";
                case 5 :
                    return "G\u00fcltigkeitstage";
                case 6 :
                    return "\u00c4nderungslimit";
                case 7 :
                    return "gesperrt";
                case 8 :
                	return "neues Kontenkennwort";
                case 9 :
                	return "\u00c4nderung fehlgeschlagen";
                default :
                    return "";
            }
        }
        
        /**
         * Assumes a non-null list and a valid row, which JTable guarantees by calling only below
         * getRowCount.
         */
        public Object getValueAt(int rowIndex,int columnIndex)
        {
            AccountInfo	info = accounts.get(rowIndex);
            
            switch(columnIndex)
            {
                case 0 :
                    return info.brandCode;
                case 1 :
                    return info.accountName;
                case 2 :
                    return info.accountPassword;
                case 3 :
                    return info.accessPassword;
                case 4 :
                    // Column 4 shows the date's toString text, or an empty string when there is no
                    // date.
                    return (info.lastChange != null ? info.lastChange.toString() : "");
                case 5 :
                    return info.validityDays;
                case 6 :
                    return info.changeLimit;
                case 7 :
                    return info.locked;
                case 8 :
                	return info.newAccountPassword;
                case 9 :
                	// Column 9 shows only whether non-blank failure text exists, as a Boolean; the
                	// text itself appears only through toString.
                	return (info.accountChangeFailed != null && info.accountChangeFailed.trim().length() > 0);
                default :
                    return null;
            }
        }
        
        /**
         * Integer and Boolean classes let JTable choose number and check-box renderers; they must
         * match the runtime types of getValueAt, which autoboxes the int and boolean fields.
         */
        public Class<?> getColumnClass(int columnIndex)
        {
            switch(columnIndex)
            {
            	case 0 :
            	case 5 :
            	case 6 :
            		return Integer.class;
            	case 7 :
            	case 9 :
                	return Boolean.class;
                default :
                    return String.class;
            }
        }

		/**
		 * Replaces the whole list, null allowed, by keeping the given reference. getAccounts uses
		 * it to show a listing and the disconnect handler uses it to clear the table.
		 */
		public void setAccounts(List<AccountInfo> list)
		{
            accounts = list;
			fireTableDataChanged();
		}

		/**
		 * Appends a created account and re-sorts with compareTo so the new row lands in brand and
		 * name order. The list is created on the first add because it may still be null before any
		 * listing or after a disconnect.
		 */
		public void addAccount(AccountInfo info)
        {
            if (accounts == null)
            {
            	accounts = new ArrayList<AccountInfo>();
            	accounts.add(info);
            }
            else
            {
            	accounts.add(info);
            	if (accounts.size() > 1) Collections.sort(accounts);
            }
            fireTableDataChanged();
        }
        
        /**
         * Only notifies the table; the caller must already have changed the AccountInfo in place.
         */
        public void updateAccount(int row)
        {
            fireTableRowsUpdated(row,row);
        }
        
		/**
		 * Removes the row from the list and fires a delete for that one row; row must be a valid
		 * index into a non-null list.
		 */
		public void removeAccount(int row)
		{
			accounts.remove(row);
			fireTableRowsDeleted(row,row);
		}

		public AccountInfo getAccount(int row)
		{
			return accounts.get(row);
		}
    }
    
    /**
     * Lays out the login row with the connect button, the filter fields with the list button, the
     * account table with its action buttons, and the log area. It then wires the listeners and
     * loads the saved settings.
     */
    public AccountManagerConsole()
    {
        super(TITLE);
        
        JPanel main = new JPanel(new BorderLayout(10,10));
        main.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        
        JPanel fields = new JPanel(new BorderLayout(15,15));
        
        JPanel northPanel = new JPanel(new BorderLayout(15,15));
        
        // Zero rows and three columns put the three login fields side by side in one row.
        JPanel loginPanel = new JPanel(new GridLayout(0,3,10,5));
        
        loginPanel.add(getField("Verbindung: ",connectionURLField));
        loginPanel.add(getField("Benutzer: ",usernameField));
        loginPanel.add(getField("Passwort: ",passwordField));
        
        northPanel.add(loginPanel,BorderLayout.CENTER);
        
        JButton connectButton = new JButton("Verbinden");
        
        northPanel.add(connectButton,BorderLayout.EAST);

        fields.add(northPanel,BorderLayout.NORTH);
        
        JPanel filterFields = new JPanel(new GridLayout(0,2,15,5));
        
        filterFields.add(getField("Konto:",accountField));
        filterFields.add(getField("Marke:",brandField));
        
        fields.add(filterFields,BorderLayout.CENTER);
        
        // Starts disabled; only the connect handler enables it, because getAccounts would
        // otherwise open a connection behind the UI's back.
        JButton list = new JButton("Konten anzeigen");
        list.setEnabled(false);
        fields.add(list,BorderLayout.EAST);
        
        accountTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        accountTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        accountTable.setModel(accountModel);
        accountTable.addMouseListener(new MouseAdapter()
        {
        	public void mouseClicked(MouseEvent e)
        	{
        		// Only a plain left double-click with no modifier keys counts, since getModifiers
        		// must equal BUTTON1_MASK exactly.
        		if (e.getModifiers() == InputEvent.BUTTON1_MASK && e.getClickCount() > 1)
        		{
        			int	i = accountTable.getSelectedRow();
        			if (i >= 0) writeLog(accountModel.getAccount(i).toString());
        		}
        	}
        });
        
        JPanel accounts = new JPanel(new BorderLayout(5,5));
        accounts.add(new JLabel("Konten:"),BorderLayout.NORTH);
        accounts.add(new JScrollPane(accountTable),BorderLayout.CENTER);
        
        Box		box = Box.createHorizontalBox();
        
        // All four action buttons start disabled: create follows the connection state, while edit,
        // delete and enable follow the selection listener.
        JButton	create = new JButton("Konto anlegen");
        create.setEnabled(false);
        box.add(create);
        
        box.add(Box.createHorizontalStrut(10));
        
        JButton	edit = new JButton("Konto bearbeiten");
        edit.setEnabled(false);
        box.add(edit);
        
        box.add(Box.createHorizontalStrut(10));
        
        JButton	enable = new JButton("Konto freigeben");
        enable.setEnabled(false);
        box.add(enable);
        
        box.add(Box.createHorizontalStrut(10));
        
        JButton	delete = new JButton("Konto l\u00f6schen");
        delete.setEnabled(false);
        box.add(delete);
        
        accounts.add(box,BorderLayout.SOUTH);
        
        list.addActionListener(e -> getAccounts());
        
        create.addActionListener(e -> createAccount());
        
        edit.addActionListener(e -> editAccount());
        
        delete.addActionListener(e -> deleteAccount());
        
        enable.addActionListener(e -> enableAccount());
        
        // Uses connection == null as the toggle state. On connect, the filters and the list and
        // create buttons are enabled and the login fields locked; if getConnection throws, the
        // error is logged and the UI is left unchanged.
        connectButton.addActionListener(e ->
        	{
        		if (connection == null)
        		{
        			try
        			{
        				getConnection();
        				
        				brandField.setEnabled(true);
        				accountField.setEnabled(true);
        				
        				list.setEnabled(true);
        				create.setEnabled(true);
        				
        				connectButton.setText("Trennen");
        				
        				connectionURLField.setEnabled(false);
        				usernameField.setEnabled(false);
        				passwordField.setEnabled(false);
        			}
        			catch(Exception exc)
        			{
        				writeLog(exc);
        			}
        		}
        		else
        		{
        			// Disconnect closes the connection first, then empties the table and unlocks
        			// the login fields for the next connect.
        			closeConnection();
        			
        			brandField.setEnabled(false);
    				accountField.setEnabled(false);
    				
    				list.setEnabled(false);
    				create.setEnabled(false);
    				
    				accountModel.setAccounts(null);
    				
    				connectButton.setText("Verbinden");
    				
    				connectionURLField.setEnabled(true);
    				usernameField.setEnabled(true);
    				passwordField.setEnabled(true);
        		}
        	});

        // Edit and delete need any selection. Unlock is enabled only when the selected account is
        // locked, has a non-blank new password or has non-blank failure text, which are the three
        // things enableAccount clears.
        accountTable.getSelectionModel().addListSelectionListener(e ->
        	{
        		boolean	en = (accountTable.getSelectedRowCount() > 0);
        		edit.setEnabled(en);
        		delete.setEnabled(en);
        		
        		en = false;
        		int	i = accountTable.getSelectedRow();
        		if (i >= 0)
        		{
        			AccountInfo	account = accountModel.getAccount(i);
        			en = (account.locked ||
        					(account.newAccountPassword != null &&
        							account.newAccountPassword.trim().length() > 0) ||
        					(account.accountChangeFailed != null &&
        							account.accountChangeFailed.trim().length() > 0));
        		}
        		enable.setEnabled(en);
        	});
        
        // A monospaced font keeps the padded labels of AccountInfo.toString aligned in columns.
        logArea.setFont(new Font("monospaced",Font.PLAIN,12));
        logArea.setRows(10);
        logArea.setEditable(false);
        
        JPanel log = new JPanel(new BorderLayout(5,5));
        log.add(new JLabel("Log:"),BorderLayout.NORTH);
        log.add(new JScrollPane(logArea),BorderLayout.CENTER);
        
        box = Box.createHorizontalBox();
        
        JButton	clear = new JButton("Log l\u00f6schen");
        box.add(clear);
        log.add(box,BorderLayout.SOUTH);
        
        clear.addActionListener(e -> logArea.setText(""));
        
        // The filters stay disabled until a connection exists; the connect handler re-enables
        // them.
        brandField.setEnabled(false);
		accountField.setEnabled(false);
        
        // Must run before the frame is shown, because it sets the size, the location and the login
        // defaults.
        loadProperties();
        
        main.add(fields,BorderLayout.NORTH);
        main.add(accounts,BorderLayout.CENTER);
        main.add(log,BorderLayout.SOUTH);

        getContentPane().add(main);
    }
    
	/**
	 * After a confirmation, clears LOCK_ID, NEW_ACCOUNT_PASSWORD and ACCOUNT_CHANGE_FAILED for the
	 * selected brand and name, rereads that row into the same AccountInfo and commits. Any failure
	 * is logged and rolled back; finally closes the statement and result set but leaves the shared
	 * connection open.
	 */
	private void enableAccount()
	{
		int	i = accountTable.getSelectedRow();
		if (i >= 0)
		{
			AccountInfo	account = accountModel.getAccount(i);
			
			if (JOptionPane.showConfirmDialog(this,
					"Wollen Sie das Konto wirklich wieder freigeben?",
					"Konto freigeben",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				Connection	con = null;
				PreparedStatement	stmt = null;
				ResultSet	result = null;
				
				try
				{
					con = getConnection();
					
					stmt = con.prepareStatement("UPDATE ACCOUNTS SET LOCK_ID=null,NEW_ACCOUNT_PASSWORD=null,ACCOUNT_CHANGE_FAILED=null" +
							" WHERE BRANDCODE = ?" +
							" AND ACCOUNT_NAME = ?");
					stmt.setInt(1,account.brandCode);
					stmt.setString(2,account.accountName);
					stmt.executeUpdate();
					// The update statement is closed here because the variable is reused for the
					// select, and finally only closes whatever stmt holds last.
					stmt.close();

					stmt = con.prepareStatement("SELECT BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT,LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS" +
							" WHERE BRANDCODE = ?" +
							" AND ACCOUNT_NAME = ?");
					stmt.setInt(1,account.brandCode);
					stmt.setString(2,account.accountName);
					result = stmt.executeQuery();
			        // The reread overwrites the object held by the model, so locked turns false
			        // once LOCK_ID is null.
			        if (result.next()) readAccount(result,account);
			        // A second row for one brand and name aborts before the commit, so the catch
			        // rolls the update back.
			        if (result.next()) throw new RuntimeException("Irgendetwas mit dem Prim\u00e4rschl\u00fcssel stimmt nicht!");
			        
			        // The commit happens before the model is notified, so the table reflects only
			        // committed data.
			        con.commit();
			        
			        accountModel.updateAccount(i);
			        // The row no longer qualifies for unlocking; clearing the selection disables the button.
			        accountTable.clearSelection();
				}
				catch(Exception e)
				{
					writeLog(e);
					try
					{
						if (con != null) con.rollback();
					}
					catch(Exception exc)
					{
						writeLog(exc);
					}
				}
				finally
				{
					try
					{
						if (result != null) result.close();
						if (stmt != null) stmt.close();
					}
					catch(Exception exc)
					{
						writeLog(exc);
					}
				}
			}
		}
	}

	/**
	 * Deletes the selected account's rows in ACCOUNTS and ACCOUNT_LOCKS in one transaction. Both
	 * statements are prepared in try-with-resources, and a failure in either delete rolls back
	 * both; the outer catch handles only a failure to open the connection.
	 */
	private void deleteAccount()
	{
		int	i = accountTable.getSelectedRow();
		if (i >= 0)
		{
			AccountInfo	account = accountModel.getAccount(i);
			
			if (JOptionPane.showConfirmDialog(this,
					"Wollen Sie das Konto wirklich l\u00f6schen?",
					"Konto l\u00f6schen",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				try
				{
					Connection	con = getConnection();
					
					try(PreparedStatement stmt = con.prepareStatement("DELETE FROM ACCOUNTS" +
								" WHERE BRANDCODE = ?" +
								" AND ACCOUNT_NAME = ?");
						PreparedStatement lockStmt = con.prepareStatement("DELETE FROM ACCOUNT_LOCKS" +
								" WHERE BRANDCODE = ?" +
								" AND ACCOUNT_NAME = ?"))
					{
						stmt.setInt(1,account.brandCode);
						stmt.setString(2,account.accountName);
						// Deleting no rows is not treated as an error; executeUpdate's count is
						// ignored.
						stmt.executeUpdate();

						lockStmt.setInt(1,account.brandCode);
						lockStmt.setString(2,account.accountName);
						lockStmt.executeUpdate();

						con.commit();
						
						// The model row is removed only after a successful commit, so a failed
						// delete leaves the table unchanged.
						accountModel.removeAccount(i);
					}
					catch(Exception e)
					{
						writeLog(e);
						try
						{
							con.rollback();
						}
						catch(SQLException e1)
						{
							writeLog(e1);
						}
					}
				}
				catch(SQLException | ClassNotFoundException e)
				{
					writeLog(e);
				}
			}
		}
	}

	/**
	 * Collects all seven values in a modal dialog and calls insertAccount only when every field
	 * yields a non-null value; otherwise it logs an invalid-input message. Cancel does nothing.
	 */
	private void createAccount()
	{
		FormattedTextField	brand = new FormattedTextField(Integer.class);
		FormattedTextField	name = new FormattedTextField(new StringDocument(100));
		FormattedTextField	password = new FormattedTextField(new StringDocument(100));
		FormattedTextField	access = new FormattedTextField(new StringDocument(64));
		FormattedTextField	change = new FormattedTextField(new DateDocument(true));
		FormattedTextField	days = new FormattedTextField(Integer.class);
		FormattedTextField	limit = new FormattedTextField(Integer.class);
		
		JPanel	fields = new JPanel(new GridLayout(0,2,15,5));
		
		fields.add(new JLabel("Marke:"));
		fields.add(brand);
		
		fields.add(new JLabel("Konto:"));
		fields.add(name);
		
		fields.add(new JLabel("Kontenkennwort:"));
		fields.add(password);

		fields.add(new JLabel("Zugriffskennwort:"));
		fields.add(access);

		fields.add(new JLabel("letzte \u00c4nderung:"));
		fields.add(change);
		
		fields.add(new JLabel("G\u00fcltigkeitstage:"));
		fields.add(days);
		
		fields.add(new JLabel("\u00c4nderungslimit:"));
		fields.add(limit);
		
		if (JOptionPane.showConfirmDialog(this,
				fields,
				"Konto anlegen",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
		{
			// Each getValue is cast to the type its field was built for; any null below is treated
			// as invalid input.
			Integer	brcode = (Integer)brand.getValue();
			String	acname = (String)name.getValue();
			String	pwd = (String)password.getValue();
			String	accpwd = (String)access.getValue();
			NormalizedDate	date = (NormalizedDate)change.getValue();
			Integer	validity = (Integer)days.getValue();
			Integer	chlim = (Integer)limit.getValue();
			
			// All seven values are required because insertAccount unboxes the Integer values and
			// converts the date without null checks.
			if (brcode != null && acname != null && pwd != null && accpwd != null && date != null && validity != null && chlim != null)
			{
				insertAccount(brcode,acname,pwd,accpwd,date,validity,chlim);
			}
			else
			{
				writeLog("Die eingegebenen Werte sind ung\u00fcltig!");
			}
		}
	}

	/**
	 * Inserts the ACCOUNTS row, then the ACCOUNT_LOCKS row, reads the new row back, commits and
	 * adds it to the model. Any failure rolls back both inserts and is rethrown to the outer
	 * catch, which logs it; if getConnection itself fails, there is nothing to roll back.
	 */
	private void insertAccount(Integer brcode, String acname, String pwd, String accpwd, NormalizedDate date,
			Integer validity, Integer chlim)
	{
		try
		{
			Connection	con = getConnection();
			try
			{
				String	insertaccount = "INSERT INTO ACCOUNTS (BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT) VALUES (?, ?, ?, ?, ?, ?, ?)";
				String	insertaccountlock = "INSERT INTO ACCOUNT_LOCKS (BRANDCODE, ACCOUNT_NAME, LOCK_ID) VALUES (?, ?, ?)";
				
				try(PreparedStatement pstmt = con.prepareStatement(insertaccount))
				{
	        		pstmt.setInt(1,brcode);
	        		pstmt.setString(2,acname);
	        		pstmt.setString(3,pwd);
	        		pstmt.setString(4,accpwd);
	        		// The NormalizedDate is turned into a java.sql.Date through its millisecond
	        		// time for the DATE parameter.
	        		pstmt.setDate(5,new java.sql.Date(date.getDate().getTime()));
	        		pstmt.setInt(6,validity);
	        		pstmt.setInt(7,chlim);
					
	        		pstmt.executeUpdate();
				}
				
				// every account gets a lock row with a placeholder id
				try(PreparedStatement pstmt = con.prepareStatement(insertaccountlock))
				{
	        		pstmt.setInt(1,brcode);
	        		pstmt.setString(2,acname);
	        		pstmt.setString(3,"dummy");
	        		pstmt.executeUpdate();
				}
				
				// Reading back fills the columns the insert leaves to the database, such as
				// LOCK_ID, NEW_ACCOUNT_PASSWORD and ACCOUNT_CHANGE_FAILED, so the table shows the
				// stored state.
				AccountInfo	account = new AccountInfo();

				try(PreparedStatement stmt = con.prepareStatement("SELECT BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT,LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS" +
										" WHERE BRANDCODE = ?" +
										" AND ACCOUNT_NAME = ?"))
				{
					stmt.setInt(1,brcode);
					stmt.setString(2,acname);

					try(ResultSet result = stmt.executeQuery())
					{
			            if (result.next()) readAccount(result,account);
			            if (result.next()) throw new RuntimeException("Irgendetwas mit dem Prim\u00e4rschl\u00fcssel stimmt nicht!");
					}
				}
		            
	            con.commit();
	            
	            // It is added only after the commit, and addAccount sorts it into place.
	            accountModel.addAccount(account);
			}
			catch(Exception e)
			{
				con.rollback();
				throw e;
			}
		}
		catch(Exception e)
		{
			writeLog(e);
		}
	}

	/**
	 * Prefills a dialog with the selected account's editable values. Brand and name are shown as
	 * plain labels because they form the WHERE key of the update and cannot be changed here.
	 */
	private void editAccount()
	{
		int	i = accountTable.getSelectedRow();
		if (i >= 0)
		{
			AccountInfo	account = accountModel.getAccount(i);
			
			FormattedTextField	password = new FormattedTextField(new StringDocument(100));
			FormattedTextField	access = new FormattedTextField(new StringDocument(64));
			FormattedTextField	change = new FormattedTextField(new DateDocument(true));
			FormattedTextField	days = new FormattedTextField(Integer.class);
			FormattedTextField	limit = new FormattedTextField(Integer.class);
			
			password.setValue(account.accountPassword);
			access.setValue(account.accessPassword);
			change.setValue(account.lastChange);
			// The int fields are autoboxed into Integer values for the Integer fields.
			days.setValue(account.validityDays);
			limit.setValue(account.changeLimit);
			
			JPanel	fields = new JPanel(new GridLayout(0,2,15,5));
			
			fields.add(new JLabel("Marke:"));
			fields.add(new JLabel(String.valueOf(account.brandCode)));
			
			fields.add(new JLabel("Konto:"));
			fields.add(new JLabel(account.accountName));
			
			fields.add(new JLabel("Kontenkennwort:"));
			fields.add(password);

			fields.add(new JLabel("Zugriffskennwort:"));
			fields.add(access);

			fields.add(new JLabel("letzte \u00c4nderung:"));
			fields.add(change);
			
			fields.add(new JLabel("G\u00fcltigkeitstage:"));
			fields.add(days);
			
			fields.add(new JLabel("\u00c4nderungslimit:"));
			fields.add(limit);
			
			if (JOptionPane.showConfirmDialog(this,
					fields,
					"Konto bearbeiten",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
			{
				String	pwd = (String)password.getValue();
				String	accpwd = (String)access.getValue();
				NormalizedDate	date = (NormalizedDate)change.getValue();
				Integer	validity = (Integer)days.getValue();
				Integer	chlim = (Integer)limit.getValue();
				
				// Brand and name are not checked because they come from the existing row, not from
				// the dialog.
				if (pwd != null && accpwd != null && date != null && validity != null && chlim != null)
				{
					// The row index and the same AccountInfo are passed on, so updateAccount can
					// reread into that object and refresh exactly that row.
					updateAccount(i,account,pwd,accpwd,date,validity,chlim);
				}
				else
				{
					writeLog("Die eingegebenen Werte sind ung\u00fcltig!");
				}
			}
		}
	}

	/**
	 * Updates the five editable columns, keyed by brand and name, rereads the row into the given
	 * AccountInfo, commits and notifies the table for that row. Rollback, rethrow and logging work
	 * as in insertAccount.
	 */
	private void updateAccount(int row, AccountInfo account, String pwd, String accpwd, NormalizedDate date,
			Integer validity, Integer chlim)
	{
		try
		{
			Connection	con = getConnection();
			try
			{
				String	updateaccount = "UPDATE ACCOUNTS" +
									" SET ACCOUNT_PASSWORD = ?," +
									"ACCESS_PASSWORD = ?," +
									"LAST_CHANGE = ?," +
									"VALIDITY_DAYS = ?," +
									"CHANGE_LIMIT = ?" +
									" WHERE BRANDCODE = ?" +
									" AND ACCOUNT_NAME = ?";
				
				try(PreparedStatement pstmt = con.prepareStatement(updateaccount))
				{
	        		pstmt.setString(1,pwd);
	        		pstmt.setString(2,accpwd);
	        		pstmt.setDate(3,new java.sql.Date(date.getDate().getTime()));
	        		pstmt.setInt(4,validity);
	        		pstmt.setInt(5,chlim);
	        		pstmt.setInt(6,account.brandCode);
	        		pstmt.setString(7,account.accountName);
	        		
	        		pstmt.executeUpdate();
				}
				
				try(PreparedStatement stmt = con.prepareStatement("SELECT BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT,LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS" +
										" WHERE BRANDCODE = ?" +
										" AND ACCOUNT_NAME = ?"))
				{
					stmt.setInt(1,account.brandCode);
					stmt.setString(2,account.accountName);

					try(ResultSet result = stmt.executeQuery())
					{
			            // The reread also picks up lock and password-change columns that another
			            // writer may have set, not just the five values written here.
			            if (result.next()) readAccount(result,account);
			            if (result.next()) throw new RuntimeException("Irgendetwas mit dem Prim\u00e4rschl\u00fcssel stimmt nicht!");
					}
				}
		            
	            con.commit();
	            
	            accountModel.updateAccount(row);
			}
			catch(Exception e)
			{
				con.rollback();
				throw e;
			}
		}
		catch(Exception e)
		{
			writeLog(e);
		}
	}

	/**
	 * Chooses one of four queries by which filters are set: brand and name, brand only, name only,
	 * or neither. The results replace the model's list in ORDER BY order, and the read-only
	 * transaction is then committed to end it; on failure it rolls back, logs and leaves the table
	 * as it was.
	 */
	private void getAccounts()
	{
		Connection	con = null;
		PreparedStatement	stmt = null;
		ResultSet	result = null;
		
		try
		{
			con = getConnection();
			
			List<AccountInfo>	accounts = new ArrayList<AccountInfo>();
			
			// Null when the brand field holds no value, which means brand is not filtered.
			Integer	brand = (Integer)brandField.getValue();
			String	account = (String)accountField.getValue();
			if (account != null)
			{
				// The name is trimmed, and a blank name counts as unset, so spaces alone list
				// every account.
				account = account.trim();
				if (account.length() <= 0) account = null;
			}
			
			if (brand != null && account != null)
			{
				stmt = con.prepareStatement("SELECT BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT,LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS" +
						" WHERE BRANDCODE = ?" +
						" AND ACCOUNT_NAME LIKE ?" +
						" ORDER BY BRANDCODE,ACCOUNT_NAME");
				stmt.setInt(1,brand);
				// The name matches as a substring; for example, abc becomes %abc% and finds xabcy.
				stmt.setString(2,"%" + account + "%");
				result = stmt.executeQuery();
			}
			else if (brand != null)
			{
				stmt = con.prepareStatement("SELECT BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT,LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS" +
						" WHERE BRANDCODE = ?" +
						" ORDER BY BRANDCODE,ACCOUNT_NAME");
				stmt.setInt(1,brand);
				result = stmt.executeQuery();
			}
			else if (account != null)
			{
				stmt = con.prepareStatement("SELECT BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT,LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS" +
						" WHERE ACCOUNT_NAME LIKE ?" +
						" ORDER BY BRANDCODE,ACCOUNT_NAME");
				stmt.setString(1,"%" + account + "%");
				result = stmt.executeQuery();
			}
			else
			{
				stmt = con.prepareStatement("SELECT BRANDCODE,ACCOUNT_NAME,ACCOUNT_PASSWORD,ACCESS_PASSWORD,LAST_CHANGE,VALIDITY_DAYS,CHANGE_LIMIT,LOCK_ID,NEW_ACCOUNT_PASSWORD,ACCOUNT_CHANGE_FAILED FROM ACCOUNTS" +
						" ORDER BY BRANDCODE,ACCOUNT_NAME");
				result = stmt.executeQuery();
			}

	        // Each info is added before it is filled; if readAccount throws, the whole list is
	        // dropped because setAccounts is never reached.
	        while (result.next())
	        {
	        	AccountInfo	info = new AccountInfo();
	        	accounts.add(info);
	            readAccount(result,info);
	        }
	        
	        accountModel.setAccounts(accounts);
	        
	        con.commit();
		}
		catch(Exception e)
		{
			writeLog(e);
			try
			{
				if (con != null) con.rollback();
			}
			catch(Exception exc)
			{
				writeLog(exc);
			}
		}
		finally
		{
			try
			{
				if (result != null) result.close();
				if (stmt != null) stmt.close();
			}
			catch(Exception e)
			{
				writeLog(e);
			}
		}
	}

	/**
	 * Copies the current row of any query that selects the ten account columns into info, reading
	 * the columns by name. getInt returns 0 for SQL NULL numbers. A NULL LAST_CHANGE leaves
	 * lastChange as it was, which is null on a fresh object and the old value on a reread.
	 */
	private void readAccount(ResultSet result, AccountInfo info) throws SQLException
	{
		info.brandCode = result.getInt("BRANDCODE");
		info.accountName = result.getString("ACCOUNT_NAME");
		info.accountPassword = result.getString("ACCOUNT_PASSWORD");
		info.accessPassword = result.getString("ACCESS_PASSWORD");
		java.sql.Date	date = result.getDate("LAST_CHANGE");
		// wasNull refers to the column read last, so it must come right after getDate.
		if (!result.wasNull()) info.lastChange = NormalizedDate.getInstance(date);
		info.validityDays = result.getInt("VALIDITY_DAYS");
		info.changeLimit = result.getInt("CHANGE_LIMIT");
		String	lockId = result.getString("LOCK_ID");
		// Only a non-null, non-blank LOCK_ID means locked; for example, a value of three spaces
		// counts as unlocked.
		info.locked = (!result.wasNull() && lockId != null && lockId.trim().length() > 0);
		info.newAccountPassword = result.getString("NEW_ACCOUNT_PASSWORD");
		info.accountChangeFailed = result.getString("ACCOUNT_CHANGE_FAILED");
	}

	/**
	 * Renders the full stack trace into a string, then splits it on newline, carriage return and
	 * tab so that each non-empty piece becomes its own line. This collapses CRLF pairs and drops
	 * the tab indentation of frame lines. A null error writes only the separator line.
	 */
	private void writeLog(Throwable error)
    {
        StringBuilder	errbuf = new StringBuilder();
        
        if (error != null)
        {
        	try
        	{
        		CharArrayWriter aw = new CharArrayWriter();
        		PrintWriter pw = new PrintWriter(aw);
        		error.printStackTrace(pw);
        		String strace = aw.toString();
        		pw.close();
        		aw.close();
        		
        		StringTokenizer sto = new StringTokenizer(strace,"\n\r\t");
        		while (sto.hasMoreTokens())
        		{
        			errbuf.append(sto.nextToken());
        			errbuf.append("\n");
        		}
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }

		logArea.append("**********************************************************************************\n");
		logArea.append(errbuf.toString());
    }
    
   /**
    * Appends a separator line, the message, and a newline unless the message already ends with
    * one. The message must be non-empty, because its last character is read.
    */
   private void writeLog(String message)
    {
        logArea.append("**********************************************************************************\n");
        logArea.append(message);
        if (message.charAt(message.length() - 1) != '\n') logArea.append("\n");
    }
    
    /**
     * On first use, opens the shared connection from the URL, user and password fields plus fixed
     * driver properties, and turns off auto-commit so each action controls its own commit or
     * rollback. The password field is cleared only after a successful connect. Later calls return
     * the same connection without reading the fields again.
     */
    private Connection getConnection() throws ClassNotFoundException, SQLException
    {
        if (connection == null)
        {
			Properties	props = new Properties();
			props.put("user",usernameField.getText());
			props.put("password",new String(passwordField.getPassword()));
			props.put("lc_ctype","ISO8859_1");
			props.put("rolename","ecarosuser");
			
			connection = DriverManager.getConnection(connectionURLField.getText(),props);
			connection.setAutoCommit(false);
			
			// If DriverManager throws, this line is skipped and connection stays null, so the user
			// can retry without retyping the password.
			passwordField.setText("");
        }
        return connection;
    }
    
    /**
     * Closes and forgets the shared connection. It is reset to null even when close throws, so the
     * next getConnection opens a fresh one. It is called by the disconnect handler and by the
     * shutdown hook.
     */
    private void closeConnection()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
            finally
            {
                connection = null;
            }
        }
    }
    
    /**
     * On a close request, saves the URL, user name and window bounds to the properties file, then
     * hides and disposes the frame and exits the JVM, which runs the shutdown hook that closes the
     * connection. Other window events get the default handling.
     */
    protected void processWindowEvent(WindowEvent evt)
    {
        if (evt.getID() == WindowEvent.WINDOW_CLOSING)
        {
        	String	file = System.getProperty("user.home");
			if (file == null)
			{
				System.err.println("Could not save properties!");
			}
			else
			{
				// A separator is added only when user.home does not already end with one; for
				// example, /home/user becomes /home/user/ before the file name is appended.
				if (file.charAt(file.length() - 1) != File.separatorChar) file += File.separator;
				file += PROP_FILE;

				Properties	props = new Properties();
				props.setProperty(CONNECTION_URL,connectionURLField.getText());
				props.setProperty(USERNAME,usernameField.getText());
				props.setProperty(HEIGHT,String.valueOf(getHeight()));
				props.setProperty(WIDTH,String.valueOf(getWidth()));
				props.setProperty(XPOS,String.valueOf(getX()));
				props.setProperty(YPOS,String.valueOf(getY()));

				try
				{
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					// A failure to write is reported on stderr but does not stop the exit.
					props.store(out,"AccountManagerConsole Properties");
					out.flush();
					out.close();
				}
				catch(Exception exc)
				{
					System.err.println("Could not save properties!");
					exc.printStackTrace();
				}
			}
            
            setVisible(false);
            dispose();
            System.exit(0);
        }
        else super.processWindowEvent(evt);
    }
    
    /**
     * Builds a panel with a right-aligned label to the west of the field, so labels and fields
     * line up within each login and filter cell.
     */
    private static JPanel getField(String label, JTextField field)
    {
        JPanel	panel = new JPanel(new BorderLayout(5,5));
        
        JLabel	l = new JLabel(label,SwingConstants.RIGHT);
        
        panel.add(l,BorderLayout.WEST);
        panel.add(field,BorderLayout.CENTER);
        
        return panel;
    }
    
    /**
     * Prints the banner, then tries to load three JDBC driver classes so DriverManager can match
     * them by URL; a missing driver is printed and skipped. It then shows the frame and registers
     * a hook that closes the connection at exit.
     */
    public static void main(String[] args)
    {
        System.out.println(APP_INFO);
        
        try
        {
            Class.forName("org.firebirdsql.jdbc.FBDriver");
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        try
        {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        try
        {
            Class.forName("org.mariadb.jdbc.Driver");
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        AccountManagerConsole frame = new AccountManagerConsole();
        frame.setVisible(true);
        // The hook also covers exits that do not go through processWindowEvent.
        Runtime.getRuntime().addShutdownHook(new Thread(frame::closeConnection));
    }
    
    /**
     * Reads the saved settings; a missing or unreadable file is reported on stderr and the
     * defaults are used. The bounds are applied only when all four keys exist and parse. Otherwise
     * the frame takes three quarters of the screen, centred: on a 1920x1080 screen that is
     * 1440x810 at (240,135).
     */
    private void loadProperties()
    {
        boolean sizeset = false;
        
        String	file = System.getProperty("user.home");
        if (file == null)
        {
            System.err.println("Could not load properties!");
        }
        else
        {
            if (file.charAt(file.length() - 1) != File.separatorChar) file += File.separator;
            file += PROP_FILE;
            
            try
            {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                Properties props = new Properties();
                props.load(in);
                in.close();
                
                String	connectionURL = props.getProperty(CONNECTION_URL);
                // Empty saved values are ignored, so the defaults below can fill them in.
                if (connectionURL != null && connectionURL.length() > 0) connectionURLField.setText(connectionURL);
                
                String	username = props.getProperty(USERNAME);
                if (username != null && username.length() > 0) usernameField.setText(username);

                String	height = props.getProperty(HEIGHT);
                String	width = props.getProperty(WIDTH);
                String	xpos = props.getProperty(XPOS);
                String	ypos = props.getProperty(YPOS);
                if (height != null && width != null && xpos != null && ypos != null)
                {
                    try
                    {
                        setSize(Integer.parseInt(width),Integer.parseInt(height));
                        setLocation(Integer.parseInt(xpos),Integer.parseInt(ypos));
                        sizeset = true;
                    }
                    catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
            }
            catch(Exception exc)
            {
                System.err.println("Could not load properties!");
                exc.printStackTrace();
            }
        }
        
        if (!sizeset)
        {
            Dimension	ssize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension size = new Dimension(ssize.width * 3 / 4,ssize.height * 3 / 4);
            setSize(size);
            setLocation((ssize.width - size.width) / 2,(ssize.height - size.height) / 2);
        }
        
        // Defaults fill only empty fields after loading, so saved values take precedence.
        if (connectionURLField.getText() == null || connectionURLField.getText().length() <= 0) connectionURLField.setText("jdbc:firebirdsql://localhost//opt/databases/accountmanager.fdb");
        if (usernameField.getText() == null || usernameField.getText().length() <= 0) usernameField.setText("SUPPORT");
    }
}
