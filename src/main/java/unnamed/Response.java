package unnamed;

/** A decoded answer of a server service, handed to its ResponseHandler. */
public interface Response {
}
