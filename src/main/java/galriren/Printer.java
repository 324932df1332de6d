package galriren;

/**
 * Text form of model elements.
 */
public final class Printer {

    private final StringBuilder text = new StringBuilder();

    /**
     * Name, value, size, binding, type and section index of the symbol.
     */
    public final void print(Symbol symbol) {
        NodeInfo section = symbol.getSection();
        text.append(symbol.getNameAsString()).append(" value=").append(symbol.getValue())
                .append(" size=").append(symbol.getSize()).append(" bind=").append(symbol.getBinding())
                .append(" type=").append(symbol.getType()).append(" section=")
                .append(section == null ? String.valueOf(symbol.getSectionIndex()) : new String(section.getName()));
    }

    @Override
    public final String toString() {
        return text.toString();
    }
}
