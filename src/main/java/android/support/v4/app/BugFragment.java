package android.support.v4.app;

/**
 * Base of the passport library's older screens: a plain support Fragment in the support
 * package, so subclasses may reach its package-private members.
 */
public class BugFragment extends Fragment {
}
