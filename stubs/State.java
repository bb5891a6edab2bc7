// Stands in for the Morange server: the in-memory data (accounts; each service keeps its own state in its own file).
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class State {

    /** status: 0 offline, 1 online (FriendsService may set other levels while online). */
    public static final class Account {
        public String user, passHash, name, pin, mobile;
        public int id;
        public volatile byte status;
    }

    /** user (lower case) -> account, in file order. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();

    /** Reads `user:password:name:pin:mobile` lines; id = line number among the accounts, from 1; # starts a comment. */
    public static State load(String file) throws IOException {
        State s = new State();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(":", -1);
            if (line.trim().isEmpty() || line.trim().startsWith("#") || f.length < 5) continue;
            Account a = new Account();
            a.user = f[0].toLowerCase();
            a.passHash = Wire.md5(f[1]);
            a.name = f[2];
            a.pin = f[3];
            a.mobile = f[4];
            a.id = s.accounts.size() + 1;
            s.accounts.put(a.user, a);
        }
        return s;
    }

    public Account account(String user) {
        return user == null ? null : accounts.get(user.toLowerCase());
    }

    public Account byId(int id) {
        for (Account a : accounts.values()) if (a.id == id) return a;
        return null;
    }
}
