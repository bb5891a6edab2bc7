package unnamed;

/** The device id hash in the user agent: the same MD5 hex digest as PasswordEncoder. */
public class Encoder extends PasswordEncoder {
}
