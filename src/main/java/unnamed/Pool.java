/*
 * Holds a 32-slot item array and fill count; run is empty.
 */
package unnamed;

public final class Pool
	implements Runnable{

	public PoolItem[] items;
	public int size;

	public Pool()
	{
		items = new PoolItem[ 32 ];
		size = 0;
	}
	public final void run()
	{
		// does nothing
	}
}
