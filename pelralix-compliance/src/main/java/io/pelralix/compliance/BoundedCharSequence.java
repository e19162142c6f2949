package io.pelralix.compliance;

/**
 * A {@link CharSequence} view that <em>meters</em> every character read and
 * throws once a size-derived budget is exceeded.
 *
 * <p>Wrapping a matcher's input in this view counts the character reads of a
 * match, so a catastrophically backtracking pattern is aborted mid-flight.
 *
 * <p>The budget is generous relative to a linear scan ({@value #PER_CHAR} per
 * char, plus {@value #FLOOR}). This is fail-closed: a runaway detector raises an
 * error rather than passing data through unredacted.
 */
final class BoundedCharSequence implements CharSequence {

    /** Budget granted per character of input. */
    static final long PER_CHAR = 1000L;

    /** Base budget, so short inputs are never clipped. */
    static final long FLOOR = 1_000_000L;

    private final CharSequence delegate;
    private final long budget;
    private long reads;

    private BoundedCharSequence(CharSequence delegate, long budget) {
        this.delegate = delegate;
        this.budget = budget;
    }

    /** Wraps {@code text} with a budget of {@code PER_CHAR * length + FLOOR} reads. */
    static BoundedCharSequence guard(CharSequence text) {
        return new BoundedCharSequence(text, budgetFor(text.length()));
    }

    /** The read budget granted for an input of {@code length} characters. */
    static long budgetFor(int length) {
        // The int length is widened to long before multiplying, so even Integer.MAX_VALUE chars
        // cannot overflow. Example: 1,000 chars give 1,000,000 + 1,000 * 1,000 = 2,000,000 reads.
        return FLOOR + (long) length * PER_CHAR;
    }

    @Override
    public char charAt(int index) {
        // The counter is bumped before the check, so read number budget still succeeds and read
        // budget + 1 throws. Reads are never reset, so every match run over this one view draws on
        // the same budget.
        if (++reads > budget) {
            throw new ComplianceException(
                    "custom compliance detector exceeded its safety budget ("
                            + budget
                            + " character reads over "
                            + delegate.length()
                            + " chars) — the pattern is too expensive (likely catastrophic"
                            + " backtracking); failing closed to avoid leaking unredacted data");
        }
        return delegate.charAt(index);
    }

    @Override
    public int length() {
        return delegate.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return delegate.subSequence(start, end);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
