package unnamed;

/** A fixed section of the Friends list: primary ones stand above the friends, the others below, each in its order. */
public class Category extends Contact {

	public int order;

	public boolean isPrimary() {
		return order >= 0;
	}

	public int compareCategory(Category other) {
		return order - other.order;
	}
}
