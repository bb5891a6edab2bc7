package unnamed;

/** A screen that a tab or a controller can show. */
public interface View {
}
