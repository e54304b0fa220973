package app.forum;

/**
 * One chapter from assets/gita.txt. The chapter title (chap_title) is its id: the reading files
 * are named after it (<id>.pdf, <id>_brief.html, <id>_sloka.html).
 */
public class ChapterInfo {
    private final String chapno;
    private final String title;
    private final String name;
    private final String desc;

    public ChapterInfo(String chapno, String title, String name, String desc) {
        this.chapno = chapno;
        this.title = title;
        this.name = name;
        this.desc = desc;
    }

    /**
     * This returns the title, not the number, because the title is the key matched against stored
     * ids and file names.
     */
    public String getId() {
        return title;
    }

    /**
     * The chapter number is kept as text and shown as it is.
     */
    public String getNumber() {
        return chapno;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return desc;
    }
}
