package uz.invideo.mobile.invideo.utils.pref;

/**
 * Sign-in data kept in the preferences: user id, login, password and the "stay signed in" flag.
 */
public class AuthData {
    private int id;
    private String login;
    private String pass;
    private boolean alive;

    public AuthData(String login, String pass, boolean alive) {
        this(0, login, pass, alive);
    }

    public AuthData(int id, String login, String pass, boolean alive) {
        this.id = id;
        this.login = login;
        this.pass = pass;
        this.alive = alive;
    }

    public int getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }

    public boolean isAlive() {
        return alive;
    }
}
