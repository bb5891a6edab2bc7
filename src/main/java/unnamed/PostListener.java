package unnamed;

/** The feed screen, which makes posts of the pictures it is given. */
public interface PostListener {
}
