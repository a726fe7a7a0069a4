/*
 * Serializable product detail record: identifiers, avatar, name, content, price, intro, info,
 * several URL strings, a person count, background URL, user id, title, a male flag, address and
 * two values reached through Fuwu accessors. Most values are Strings passed through untouched;
 * personnum and danwei are ints and isMale a boolean, which hold 0 and false until set. Several
 * accessor names differ from the fields they reach, so a rename on one side must be matched on the
 * other; each such pair is marked below.
 */
package com.taltevia.gui.bean;

import java.io.Serializable;

public class TalteviaDetails implements Serializable
{
    /**
     * Fixed serialization version id; altering it breaks reading instances serialized before.
     */
    private static final long serialVersionUID = 1L;
    /**
     * product id
     */
    private String productId;

    /**
     * product avater
     */
    private String productAvatar;

    /**
     * product name
     */
    private String productName;

    /**
     * product content
     */
    private String productContent;

    /**
     * product price
     */
    private String productPrice;

    /**
     * product jianjie
     */
    private String productJianJie;

    /**
     * product info
     */
    private String productInfo;

    /**
     * product url
     */
    private String productDetailsUrl;

    /**
     * product price url
     */
    private String productPriceUrl;

    /**
     * product saled url
     */
    private String productSaledUrl;
    
    /**
     * product person
     */
    private int  personnum;
    
    /**
     * product bg url
     */
    private String productBgurl;
    
    /**
     * product user id
     */
    private String userId;
    
    /**
     * product title
     */
    private String productTitle;
    
    /**
     * id
     */
    private String id;
    
    /**
     * isMale
     */
    private boolean isMale;
    
    /**
     * product address
     */
    private String productAddress;
    
    /**
     * Int reached only through setFuwuDanWei and getFuwuDanwei; it holds 0 until set.
     */
    private int danwei;
    
    /**
     * String reached only through getFuwuShichang and setFuwuShichang; null until set.
     */
    private String shichang;
    
    /**
     * is male or not
     */
    public boolean isMale() {
        return isMale;
    }

    public String getProductAddress() {
        return productAddress;
    }

    public void setProductAddress(String productAddress) {
        this.productAddress = productAddress;
    }

    /**
     * setMale pairs with isMale for the boolean field isMale, which starts false.
     */
    public void setMale(boolean isMale) {
        this.isMale = isMale;
    }

    public String getId() {
        return id;
    }

    /**
     * The id field is separate from productId; each has its own setter and neither is derived from
     * the other.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductAvatar() {
        return productAvatar;
    }

    public void setProductAvatar(String productAvatar) {
        this.productAvatar = productAvatar;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductContent() {
        return productContent;
    }

    public void setProductContent(String productContent) {
        this.productContent = productContent;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getProductJianJie() {
        return productJianJie;
    }

    public void setProductJianJie(String productJianJie) {
        this.productJianJie = productJianJie;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(String productInfo) {
        this.productInfo = productInfo;
    }

    public String getProductDetailsUrl() {
        return productDetailsUrl;
    }

    public void setProductDetailsUrl(String productDetailsUrl) {
        this.productDetailsUrl = productDetailsUrl;
    }

    public String getProductPriceUrl() {
        return productPriceUrl;
    }

    public void setProductPriceUrl(String productPriceUrl) {
        this.productPriceUrl = productPriceUrl;
    }

    public String getProductSaledUrl() {
        return productSaledUrl;
    }

    public void setProductSaledUrl(String productSaledUrl) {
        this.productSaledUrl = productSaledUrl;
    }

    /**
     * Person count accessors are named ProductPerson while the field is personnum.
     */
    public void setProductPerson(int personnum)  {
        this.personnum = personnum;
    }
    
    public int getProductPerson()   {
        return personnum;
    }
    
    public void setProductTitle(String productTitle)  {
        this.productTitle = productTitle; 
    }
    
    public String getProductTitle()   {
        return productTitle;
    }
    
    /**
     * Background URL accessors use the Bgurl spelling of the field productBgurl.
     */
    public void setProductBgurl(String productBgurl)   {
        this.productBgurl = productBgurl;
    }
    
    public String getProductBgurl()  {
        return productBgurl;
    }
    
    /**
     * User id accessors carry a Product prefix that the field userId lacks.
     */
    public void setProductUserId(String userId)   {
        this.userId = userId;
    }
    
    public String getProductUserId() {
        return userId;
    }
    
    /**
     * The setter spells DanWei with a capital W while the getter uses Danwei; both reach the same
     * danwei field.
     */
    public void setFuwuDanWei(int danwei)   {
        this.danwei = danwei;
    }
    
    public int getFuwuDanwei()  {
        return this.danwei;
    }
    
    public String getFuwuShichang() {
        return this.shichang;
    }
    
    public void setFuwuShichang(String shichang)  {
        this.shichang = shichang;
    }
}
