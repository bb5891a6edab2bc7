/*
 * Callback that receives one result as five strings through a single onResult call.
 */
package unnamed;

public interface ResultListener
{
	public void onResult(String first, String second, String third, String fourth, String fifth);
}
