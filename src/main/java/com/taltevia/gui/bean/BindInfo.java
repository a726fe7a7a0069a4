/*
 * Serializable holder for an account's binding details: account text, a money amount kept as a
 * String, an integer account type, a bound flag and a list of TalteviaTixian records. It only
 * stores and returns values, with no checks, so null strings and any int type pass through
 * unchanged.
 */
package com.taltevia.gui.bean;

import java.io.Serializable;
import java.util.List;

public class BindInfo implements Serializable
{
    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * banding acount info
     */
    private String bindAcountInfo;
    
    /**
     * info of acount
     */
    private String acountInfo;

    /**
     * money
     */
    private String acountMoney;

    /**
     * acount type
     */
    private int acountType;

    /**
     * bind or not
     */
    private boolean isBind;

    /**
     * tixian records
     */
    private List<TalteviaTixian> talteviaTixians;

    public String getBindAcountInfo()
    {
        return bindAcountInfo;
    }

    public void setBindAcountInfo(String bindAcountInfo)
    {
        this.bindAcountInfo = bindAcountInfo;
    }

    public String getAcountInfo()
    {
        return acountInfo;
    }

    public void setAcountInfo(String acountInfo)
    {
        this.acountInfo = acountInfo;
    }

    public String getAcountMoney()
    {
        return acountMoney;
    }

    public void setAcountMoney(String acountMoney)
    {
        this.acountMoney = acountMoney;
    }

    public int getAcountType()
    {
        return acountType;
    }

    public void setAcountType(int acountType)
    {
        this.acountType = acountType;
    }

    public boolean isBind()
    {
        return isBind;
    }

    /**
     * The boolean field isBind starts false until this is called.
     */
    public void setBind(boolean isBind)
    {
        this.isBind = isBind;
    }

    /**
     * Accessors are named for tixian records while the field is talteviaTixians; both refer to the
     * same list.
     */
    public List<TalteviaTixian> getTixianRecords()
    {
        return talteviaTixians;
    }

    /**
     * Stores the given list reference itself, so later changes to the caller's list show through
     * getTixianRecords.
     */
    public void setTixianRecords(List<TalteviaTixian> talteviaTixians)
    {
        this.talteviaTixians = talteviaTixians;
    }

}
