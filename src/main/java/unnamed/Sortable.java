package unnamed;

/** What a list can sort: list entries and local files. */
public interface Sortable {
	int compareTo(Sortable other);
}
