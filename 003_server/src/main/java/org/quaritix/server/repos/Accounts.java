/*
 * Builds the user-account repository from numbered properties. init reads system.user.0,
 * system.user.1 and so on until a key is missing. It splits each value on runs of spaces into a
 * logname, a password and a class name, creates that class as a User and inserts it stamped with
 * the current time. A guard makes repeated init calls return at once.
 */
package org.quaritix.server.repos;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quaritix.entry.User;
import org.quaritix.repos.Repository;
import org.quaritix.util.WorkDate;

public class Accounts extends Repository<User> {

	private static final long serialVersionUID = 5321484762797103057L;
	public static final String TITLE          = "Accounts";
	public static final String KEY_USER_BASE  = "system.user.";
	public static final String KEY_PASSWORD_BASE = "accounts.password.";
	public static final int    ACCOUNT_ADMIN_ID  = 0;   
	public static final int    ACCOUNT_SYSTEM_ID = 1;   

	public Accounts() {
		super (TITLE);
	}

	/**
	 * @see org.quaritix.repos.Repository#init(java.util.Properties)
	 */
	@Override
	public void init (Properties props) {
		if (isInitialized()) return;
		int    i = 0;
		while (true) {
			try {
				String key = KEY_USER_BASE + i;
				String user = props.getProperty (key);
				// Reading stops at the first gap: if system.user.2 is absent, system.user.3 is
				// never read.
				if (user == null) break;					
				// "root  pw  some.UserClass" splits into three tokens; a value with fewer tokens
				// throws when indexed and lands in the catch.
				String[] info = user.split (" +");
				String logname  = info[0];
				String password = info[1];
				String fullname = info[2];
				// The third token must name a User class with a no-argument constructor; otherwise
				// the exception is caught and the entry skipped.
				User account = (User) Class.forName (fullname).newInstance();
				account.setLogname (logname);
				account.setPassword (password);
				WorkDate updateDate = new WorkDate (System.currentTimeMillis());
				// Every account read here is typed ADMIN, whatever its index.
				account.setType(User.Type.ADMIN);
				insert (account, updateDate);
				i++;
			} catch (Exception e) {
				// The index still advances in the catch, so the loop moves on to the next key
				// instead of retrying the same one.
				Logger.getLogger(Accounts.class.getName()).log(Level.SEVERE, null, e);
				// skip the malformed account entry
				i++;
			}
		}
		setInitialized();
	}

}
