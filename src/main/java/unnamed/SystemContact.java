package unnamed;

/** An entry that the app itself puts in the Friends list, no friend (Contact.isVisibleIn lists it while its group is open). */
public final class SystemContact extends Contact {
}
