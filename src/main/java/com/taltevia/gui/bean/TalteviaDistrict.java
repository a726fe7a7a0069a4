package com.taltevia.gui.bean;

/**
 * District entry in a list; reports itself as a service row, and TalteviaLetterComparator sorts these
 * by the first letter of their name.
 */
public class TalteviaDistrict implements Item
{
    /**
     * Plain index with no rule enforced here; defaults to 0 when never set.
     */
    private int districtIndex;
    
    /**
     * district name
     */
    private String districtName;
    
    /**
     * district name other
     */
    private String districtNameOther;
    
    public String getDistrictNameOther() {
        return districtNameOther;
    }

    public void setDistrictNameOther(String districtNameOther) {
        this.districtNameOther = districtNameOther;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public int getDistrictIndex() {
        return districtIndex;
    }

    public void setDistrictIndex(int districtIndex) {
        this.districtIndex = districtIndex;
    }

    @Override
    public boolean isTitle() {
        return false;
    }

    @Override
    public boolean isBanner() {
        return false;
    }

    @Override
    public boolean isService() {
        return true;
    }

}
