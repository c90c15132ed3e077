package unnamed;

public interface Constants {

	int[] codes = new int[] {3, 226, 341};

}
