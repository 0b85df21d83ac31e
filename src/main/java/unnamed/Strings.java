package unnamed;

/** Texts shared by several screens. */
public final class Strings {
	/** Rows of the sound screen: row 0 turns sound on, row 1 off. */
	public static final String[] soundOptions = { "开启声音", "关闭声音" };
}
