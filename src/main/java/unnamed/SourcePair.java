package unnamed;

public final class SourcePair {

    public MessageHandler source;

    public Object key;

    public SourcePair(MessageHandler source2, Object key2) {
        this.source = source2;
        this.key = key2;
    }

    public final boolean matches(MessageHandler otherSource, Object otherKey) {
        return FileNames.same(this.source, otherSource) && FileNames.same(this.key, otherKey);
    }
}
