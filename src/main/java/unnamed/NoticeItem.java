package unnamed;

/** A line of notice in the Friends list, which is no friend. */
public final class NoticeItem extends Contact {
}
