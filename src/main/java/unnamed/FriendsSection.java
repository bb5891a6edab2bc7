package unnamed;

/** The heading of the friends' section of the list, shown while friend requests are pending (Contact.isVisibleIn). */
public final class FriendsSection extends Contact {
}
