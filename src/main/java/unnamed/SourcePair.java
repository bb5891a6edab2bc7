package unnamed;

public final class SourcePair {

    public MessageHandler source;

    public Object key;

    public SourcePair(MessageHandler source, Object key) {
        this.source = source;
        this.key = key;
    }

    public final boolean matches(MessageHandler otherSource, Object otherKey) {
        return FileNames.same(this.source, otherSource) && FileNames.same(this.key, otherKey);
    }
}
