package applib.model;

/**
 * A chat contact, named by its chat id.
 */
public class User {
	/**
	 * The chat id. UserDao uses it as the table's primary key.
	 */
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
