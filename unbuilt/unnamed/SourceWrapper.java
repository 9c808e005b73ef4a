/*
 * Wraps a Source held by BaseWrapper and exposes it through SourceProvider. clone delegates to
 * duplicate.
 */
package unnamed;

public final class SourceWrapper extends BaseWrapper implements SourceProvider {
    public SourceWrapper(Source source) {
        super(source);
    }

    @Override
    public final Object clone() {
        return duplicate();
    }

    @Override // unnamed.SourceProvider
    public final Source getSource() {
        return this.wrapped;
    }
}
