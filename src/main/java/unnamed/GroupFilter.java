package unnamed;

/** The filter of a list screen: the value its entries must match (an account kind, a category); none shows all. */
public class GroupFilter {

	public Object value;

	public static boolean isUnfiltered(GroupFilter filter) {
		return filter == null || filter.value == null;
	}
}
