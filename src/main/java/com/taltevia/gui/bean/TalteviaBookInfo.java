/*
 * Booking order record used as a list row: it keeps order fields such as line, price, people
 * count, status, payment state, provider, route, cover, grade and complaint id as Strings, plus an
 * integer type, a countdown and a list of TalteviaBookAction entries. Apart from getters and
 * setters, its only logic is reduceCount, which steps the countdown down by one and stops at zero,
 * so it can be called repeatedly without going negative. Like BannerOneBean it reports isBanner as
 * true and the other two flags false.
 */
package com.taltevia.gui.bean;

import java.util.List;

public class TalteviaBookInfo implements Item
{
    /**
     * id
     */
    private String id;

    /**
     * line
     */
    private String orderLine;

    /**
     * 价格
     */
    private String orderPrice;

    /**
     * 预约人数
     */
    private String orderPeople;

    /**
     * 预约状态
     */
    private String orderStatus;

    /**
     * 等待支付
     */
    private String orderWaitPay;

    /**
     * have payed
     */
    private String orderPayed;

    /**
     * provider name
     */
    private String orderProviderName;

    /**
     * provider user id
     */
    private String orderProviderUid;

    /**
     * route id
     */
    private String orderRoutId;

    /**
     * cover url
     */
    private String orderCoverUrl;

    /**
     * grade
     */
    private String grade;

    /**
     * complain id
     */
    private String complain;

    /**
     * type
     */
    private int orderType;
    
    /**
     * cancel reason desc
     */
    private String cancelFromDesc;
    
    /**
     * count down time
     */
    private int countTime;
    
    /**
     * list of actions
     */
    private List<TalteviaBookAction> actions;

    public String getCancelFromDesc()
    {
        return cancelFromDesc;
    }

    public void setCancelFromDesc(String cancelFromDesc)
    {
        this.cancelFromDesc = cancelFromDesc;
    }

    /**
     * Returns the countdown as stored; it is 0 unless setCountTime was called.
     */
    public int getCountTime()
    {
        return countTime;
    }

    /**
     * Any int is accepted, including negatives, which reduceCount then leaves unchanged.
     */
    public void setCountTime(int countTime)
    {
        this.countTime = countTime;
    }
    
    /**
     * Decrements only while positive: starting from 2, three calls give 1, then 0, then 0 again.
     */
    public void reduceCount()
    {
        // The guard stops the count at zero; a value already at or below zero is not touched.
        if(countTime > 0)
        {
            countTime--;
        }
    }

    public List<TalteviaBookAction> getActions()
    {
        return actions;
    }

    /**
     * Keeps the given list reference, so changes later made to that list show through getActions.
     */
    public void setActions(List<TalteviaBookAction> actions)
    {
        this.actions = actions;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getOrderLine()
    {
        return orderLine;
    }

    public void setOrderLine(String orderLine)
    {
        this.orderLine = orderLine;
    }

    public String getOrderPrice()
    {
        return orderPrice;
    }

    public void setOrderPrice(String orderPrice)
    {
        this.orderPrice = orderPrice;
    }

    public String getOrderPeople()
    {
        return orderPeople;
    }

    public void setOrderPeople(String orderPeople)
    {
        this.orderPeople = orderPeople;
    }

    public String getOrderStatus()
    {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus)
    {
        this.orderStatus = orderStatus;
    }

    public String getOrderWaitPay()
    {
        return orderWaitPay;
    }

    public void setOrderWaitPay(String orderWaitPay)
    {
        this.orderWaitPay = orderWaitPay;
    }

    public String getOrderPayed()
    {
        return orderPayed;
    }

    public void setOrderPayed(String orderPayed)
    {
        this.orderPayed = orderPayed;
    }

    public String getOrderProviderName()
    {
        return orderProviderName;
    }

    public void setOrderProviderName(String orderProviderName)
    {
        this.orderProviderName = orderProviderName;
    }

    public String getOrderProviderUid()
    {
        return orderProviderUid;
    }

    public void setOrderProviderUid(String orderProviderUid)
    {
        this.orderProviderUid = orderProviderUid;
    }

    @Override
    public boolean isTitle()
    {
        return false;
    }

    /**
     * Returns true like BannerOneBean, so flag checks treat an order as a banner row.
     */
    @Override
    public boolean isBanner()
    {
        return true;
    }

    @Override
    public boolean isService()
    {
        return false;
    }

    /**
     * Route id accessors drop the Order prefix of the field orderRoutId.
     */
    public void setRoutId(String orderRoutId)
    {
        this.orderRoutId = orderRoutId;
    }

    public String getRoutId()
    {
        return orderRoutId;
    }

    public void setOrderCoverUrl(String orderCoverUrl)
    {
        this.orderCoverUrl = orderCoverUrl;
    }

    public String getOrderCoverUrl()
    {
        return orderCoverUrl;
    }

    public String getGrade()
    {
        return grade;
    }

    public void setGrade(String grade)
    {
        this.grade = grade;
    }

    /**
     * Complaint id accessors read and write the field named complain.
     */
    public String getComplainId()
    {
        return complain;
    }

    public void setComplainId(String complain)
    {
        this.complain = complain;
    }

    /**
     * The type field starts at 0 until this is called.
     */
    public void setOrderType(int orderType)
    {
        this.orderType = orderType;
    }

    public int getOrderType()
    {
        return orderType;
    }
    
}
