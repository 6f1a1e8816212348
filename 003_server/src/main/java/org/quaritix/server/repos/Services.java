package org.quaritix.server.repos;

import java.util.List;
import java.util.Properties;

import org.quaritix.entry.Entry;
import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.repos.Repository;
import org.quaritix.server.util.PersistentStorage;
import org.quaritix.util.WorkDate;

public class Services extends Repository<Service> {

	private static final long serialVersionUID = -9149910466959380820L;
	public static final String TITLE = "Services";
	public static final String ADMIN_SERVICE_KEY = "system.service.admin";
	
	public Services() {
		super (TITLE);
	}
	
	/**
	 * @see org.quaritix.repos.Repository#init(java.util.Properties)
	 */
	@Override
	public void init (Properties props) {
		// The admin service is inserted only on the first call.
		if (isInitialized()) return;
		// first save local app's builtin i.e. administrative service
		String admin = props.getProperty (ADMIN_SERVICE_KEY);
		// The property holds a name and a URL separated by spaces; with fewer than two fields this
		// throws.
		String[] info = admin.split (" +");
		String name = info[0];
		String url  = info[1];
		// update accounts using builtin
		All system = PersistentStorage.getInstance().getSystem();
		// The admin is the account at index ACCOUNT_ADMIN_ID, which is 0.
		String key = Accounts.KEY_USER_BASE + Accounts.ACCOUNT_ADMIN_ID;
		String user = props.getProperty (key);
		// Without an admin account the repository stays uninitialized and holds no service, so a
		// later init tries again.
		if (user == null) return;
		String logname = user.split (" +")[0];
		if (logname == null) return;		
		for (Repository repos : system.getList()) {
			String title = repos.getTitle();
			if (title.equals(Accounts.TITLE)) {
				// found the accounts to subscribe admin user
				for (Entry e : (List<Entry>) repos.getList()) {
					if (!(e instanceof User)) continue;
					User u = (User) e;
					if (!u.getLogname().equals(logname)) continue;
					// found user, add builtin service
					Service service = new Service (name, url);
					WorkDate updateDate = new WorkDate (System.currentTimeMillis());
					// insert assigns the service its id, which is then added to the admin's service list.
					insert (service, updateDate);
					u.getServiceList().add(service.getId());
					u.setUpdateDate(updateDate);
					// Marked initialized only once the admin user has been found and updated.
					setInitialized();
					return;
				}			
			}
		}
 	}
	
	
}
