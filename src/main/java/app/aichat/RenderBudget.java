package app.aichat;

/** Mutable counter limiting how many formulas are drawn as native math spans. */
public final class RenderBudget {
    /** Native math spans drawn so far. */
    public int nativeMathSpans;

    /**
     * Equality and hash follow the mutable counter, so two budgets are equal whenever their counts
     * match, and the hash changes as formulas are drawn.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RenderBudget)) {
            return false;
        }
        RenderBudget renderBudget = (RenderBudget) other;
        return this.nativeMathSpans == renderBudget.nativeMathSpans;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.nativeMathSpans);
    }

    @Override
    public final String toString() {
        return "RenderBudget(nativeMathSpans=" + this.nativeMathSpans + ")";
    }
}
