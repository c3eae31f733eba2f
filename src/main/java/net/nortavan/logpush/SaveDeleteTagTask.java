/*
 * Records one tag name for deletion through LPDbAdapter.addDeleteTag when run on a RichHandler. It
 * has no result, so attempt returns null.
 */
package net.nortavan.logpush;

final class SaveDeleteTagTask extends RetryableTask<Void> {
    private static final String TAG = SaveDeleteTagTask.class.getSimpleName();

    private final String tagName;
    private final LPDbAdapter lpDbAdapter;

    SaveDeleteTagTask(LPDbAdapter lpDbAdapter, String tagName) {
        this.lpDbAdapter = lpDbAdapter;
        this.tagName = tagName;
    }

    @Override
    public Void attempt(RichHandler handler) {
        lpDbAdapter.addDeleteTag(tagName);
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
