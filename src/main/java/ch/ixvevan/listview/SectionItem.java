package ch.ixvevan.listview;

/**
 * A header row. It is the only row whose isSection() returns true, and it reports Float.MAX_VALUE
 * as its distance.
 */
public class SectionItem implements ILItem {
    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public double getDistance() {
        return Float.MAX_VALUE;
    }
}
