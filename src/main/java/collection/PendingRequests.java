package collection;

import java.util.ArrayList;
import java.util.HashMap;

/** Request key to the callbacks waiting for it. */
public final class PendingRequests extends HashMap<String, ArrayList> {
}
