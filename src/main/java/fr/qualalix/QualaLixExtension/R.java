package fr.qualalix.QualaLixExtension;

public final class R {
	public static final class bool {
		public static final int isTablet = 0x7f080007;
	}

	public static final class plurals {
	}

	public static final class raw {
	}

	public static final class string {
	}
}
