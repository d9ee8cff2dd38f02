package dalvenor.kamap.spolecznosciowe;

/**
 * One row of a social menu: a title and a hint below it.
 */
public class SocialMenuItem {

    public final String title;
    public final String description;

    public SocialMenuItem(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
