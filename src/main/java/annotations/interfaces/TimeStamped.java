/*
 * Gives objects a readable and settable creation date.
 */
package annotations.interfaces;

import java.util.Date;

public interface TimeStamped {
	
	public Date getCreatedDate();
	public void setCreatedDate(Date d);

}
