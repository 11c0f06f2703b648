/*
 * Lists the WeChat industry categories used when a code is required, each as a string code from
 * "1" to "41" paired with a Chinese "category_subcategory" label. Both toString and value() return
 * the code, so string concatenation or logging of a constant yields its code, not its name or
 * label.
 */
package com.zentaro.wechat.constant;

import lombok.AllArgsConstructor;

/**
 * 微信行业类型
 */
@AllArgsConstructor
public enum IndustryType {

    /**
     * Codes are consecutive decimal strings in declaration order, ending with OTHER at "41".
     */
    IT_INTERNET("1", "IT科技_互联网/电子商务"),
    IT_SOFTWARE("2", "IT科技_IT软件与服务"),
    IT_HARDWARE("3", "IT科技_IT硬件与设备"),
    IT_ELECTRONICTECHNOLOGY("4", "IT科技_电子技术"),
    IT_COMMUNICATION("5", "IT科技_通信与运营商"),
    IT_ONLINEGAME("6", "IT科技_网络游戏"),
    FINANCE_BANK("7", "金融业_银行"),
    FINANCE_FUND("8", "金融业_基金|理财|信托"),
    FINANCE_INSURANCE("9", "金融业_保险"),
    CATERING("10", "餐饮_餐饮"),
    HOTEL_HOTEL("11", "酒店旅游_酒店"),
    HOTEL_TOURISM("12", "酒店旅游_旅游"),
    TRANSPORT_EXPRESSDELIVERY("13", "运输与仓储_快递"),
    TRANSPORT_LOGISTICS("14", "运输与仓储_物流"),
    TRANSPORT_WAREHOUSING("15" , "运输与仓储_仓储"),
    EDUCATION_TRAINING("16", "教育_培训"),
    EDUCATION_INSTITUTION("17", "教育_院校"),
    GOVERNMENT_ACADEMIC("18", "政府与公共事业_学术科研"),
    GOVERNMENT_TRAFFICPOLICE("19", "政府与公共事业_交警"),
    GOVERNMENT_MUSEUM("20", "政府与公共事业_博物馆"),
    GOVERNMENT_PUBLICUTILITIES("21", "政府与公共事业_公共事业|非盈利机构"),
    MEDICAL_TREATMENT("22", "医药护理_医药医疗"),
    MEDICAL_BEAUTY("23", "医药护理_护理美容"),
    MEDICAL_HYGIENE("24", "医药护理_保健与卫生"),
    TRANSPORT_CAR("25", "交通工具_汽车相关"),
    TRANSPORT_MOTORCYCLE("26", "交通工具_摩托车相关"),
    TRANSPORT_TRAIN("27", "交通工具_火车相关"),
    TRANSPORT_AEROPLANE("28", "交通工具_飞机相关"),
    ESTATE_ARCHITECTURE("29", "房地产_建筑"),
    ESTATE_PROPERTY("30", "房地产_物业"),
    CONSUMER_GOODS("31", "消费品_消费品"),
    BUSINESS_LAW("32", "商业服务_法律"),
    BUSINESS_EXHIBITION("33", "商业服务_会展"),
    BUSINESS_INTERVENING("34" , "商业服务_中介服务"),
    BUSINESS_CERTIFICATION("35", "商业服务_认证"),
    BUSINESS_AUDITING("36", "商业服务_审计"),
    ENTERTAINMENT_MEDIA("37", "文体娱乐_传媒"),
    ENTERTAINMENT_PHYSICAL("38" , "文体娱乐_体育"),
    ENTERTAINMENT_FALLOW("39", "文体娱乐_娱乐休闲"),
    PRINTED("40", "印刷_印刷"),
    OTHER("41", "其它_其它");


    /**
     * The code string that value() and toString return; set once by the Lombok all-args
     * constructor.
     */
    private String value;
    /**
     * Readable label, where a vertical bar joins alternatives within one subcategory.
     */
    private String comment;

    /**
     * Returns the code, so for example "" + CATERING gives "10" rather than "CATERING".
     */
    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return this.value;
    }
}
