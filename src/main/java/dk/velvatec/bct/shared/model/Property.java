/*
 * Describes one row of a property list: a property type, the value shown on the right, and up to
 * two further values kept beside it. The type supplies the row's id, layout, label and click and
 * edit flags, and the help text comes from a helper that is given the fragment. The constructors
 * and setValue overloads chain, so each one sets one more field than the one it calls. isDefault
 * reports whether the stored values are all sentinel defaults.
 */
package dk.velvatec.bct.shared.model;

import dk.velvatec.bct.shared.app.SharedApplication;
import dk.velvatec.bct.shared.enums.PropertyType;
import dk.velvatec.bct.shared.fragments.ListFragment;
import dk.velvatec.bct.shared.helpers.HelpHelper;

public class Property extends ListItem
{
	private PropertyType mPropertyType;
	private Object mDisplayValue;
	private Object mActualValue1;
	private Object mActualValue2;
	
	
	public Property(PropertyType propertyType)
	{
		mPropertyType   = propertyType;
	}
	
	
	public Property(PropertyType propertyType, Object displayValue)
	{
		this(propertyType);
		
		mDisplayValue = displayValue;
	}
	
	
	public Property(PropertyType propertyType, Object displayValue, Object actualValue1)
	{
		this(propertyType, displayValue);
		
		mActualValue1 = actualValue1;
	}
	
	
	public Property(PropertyType propertyType, Object displayValue, Object actualValue1, Object actualValue2)
	{
		this(propertyType, displayValue, actualValue1);
		
		mActualValue2 = actualValue2;
	}
	
	
	public void setValue(Object value)
	{
		mDisplayValue = value;
	}
	
	
	public void setValue(Object value, Object actualValue1)
	{
		setValue(value);
		
		mActualValue1 = actualValue1;
	}
	
	
	public void setValue(Object value, Object actualValue1, Object actualValue2)
	{
		setValue(value, actualValue1);
		
		mActualValue2 = actualValue2;
	}
	
	
	public PropertyType getPropertyType()
	{
		return mPropertyType;
	}

	//
	// ListItem interface and overrides
	//
	
	public long getListItemId()
	{
		return mPropertyType.getInt();
	}
	
	
	public int getListItemLayout()
	{
		return mPropertyType.getListItemLayout();
	}
	
	
	public String getHeadlineLeft()
	{
		return mPropertyType.getText();
	}
	
	
	public String getHeadlineRight()
	{
		// A null display value shows as an empty string.
		return mDisplayValue != null ? mDisplayValue.toString() : "";
	}
	
	
	public Object getListItemDetail()
	{
		return mDisplayValue;
	}
	
	
	public boolean isClickable()
	{
		return mPropertyType.isClickable();
	}
	
	public boolean isEditable()
	{
		return mPropertyType.isEditable();
	}
	
	
	private boolean isDefaultValue(Object value)
	{
		// A value counts as default only in the full version, and only for an Integer or Long of
		// -1 or the string "<TEMPLATE>"; null never counts.
		return SharedApplication.isFullVersion() &&
			((value instanceof Integer && (int) value == -1) ||
			(value instanceof Long && (long) value == -1) ||
			(value instanceof String && value.equals("<TEMPLATE>")));
	}
	
	
	public boolean isDefault()
	{
		// The second value is checked only when it is set, so a null second value lets the first
		// one decide alone.
		if (isDefaultValue(mActualValue1))
		{
			if (mActualValue2 == null || isDefaultValue(mActualValue2))
				return true;
		}
		
		return false;
	}
	
	
	public CharSequence getHelpMessage(ListFragment fragment)
	{
		return HelpHelper.getHelpMessageForProperty(this, fragment);
	}
}
