// Part of the sign-in stand-in: reads the users file (signin-users.txt on the classpath) that the
// stand-in realm and the Editor stand-in share. A sign-in service is not rebuilt here.
package standin.signin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UsersFile {

	public static class Entry {
		public final String name;
		public final String password;
		public final long id;
		public final List<String> permissions;

		Entry(String name, String password, long id, List<String> permissions) {
			this.name = name;
			this.password = password;
			this.id = id;
			this.permissions = permissions;
		}
	}

	private static Map<String, Entry> users;

	/** The users by name, in file order. */
	public static synchronized Map<String, Entry> getUsers() {
		if (users == null) {
			Map<String, Entry> read = new LinkedHashMap<String, Entry>();
			try (InputStream in = UsersFile.class.getClassLoader().getResourceAsStream("signin-users.txt")) {
				if (in == null) {
					throw new IllegalStateException("signin-users.txt is not on the classpath");
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					String[] parts = line.split("\\s+");
					List<String> permissions = new ArrayList<String>(Arrays.asList(parts).subList(3, parts.length));
					read.put(parts[0], new Entry(parts[0], parts[1], Long.parseLong(parts[2]), permissions));
				}
			} catch (IOException e) {
				throw new IllegalStateException("Unable to read signin-users.txt", e);
			}
			users = read;
		}
		return users;
	}
}
