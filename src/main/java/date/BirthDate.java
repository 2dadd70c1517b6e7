package date;

import java.io.Serializable;

/**
 * A user's birth date as the sign-in beans carry it; the beans only hold it.
 */
public class BirthDate implements Serializable {
}
