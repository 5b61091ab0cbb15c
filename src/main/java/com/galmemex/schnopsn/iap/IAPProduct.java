package com.galmemex.schnopsn.iap;

import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A shop item. Paid items come from the platform store (GameListener.getIAPProducts) with the
 * store's price text; free items are the ways to earn credits in the game. The type decides what
 * the shop does with it: 10007 premium, 10008 Elo reset, 100020 no ads, 10009 invite link,
 * 10010 voucher, 10011 rewarded video, 10012 invite by e-mail, 10016 survey, 10018 survey
 * offerwall, 10020 invite (branch); other types are credit packs.
 */
public class IAPProduct {
    private final String productID;
    private final int type;
    private final String title;
    private String description;
    private String strPrice;
    private final boolean free;
    private boolean hidden;

    public IAPProduct(String productID, int type, String title, String description, String strPrice, boolean free) {
        this.productID = productID;
        this.type = type;
        this.title = title;
        this.description = description;
        this.strPrice = strPrice;
        this.free = free;
    }

    /**
     * Name of the shop badge image of the type (under png/ui/badge/shop/ and shop_new/).
     */
    public static String convertTypeToImageName(int type) {
        switch (type) {
            case 10007:
                return "premium";
            case 10008:
                return "eloreset";
            case 100020:
                return "noads";
            case 10009:
            case 10012:
            case 10020:
                return "invite";
            case 10010:
                return "voucher";
            case 10011:
                return "video";
            case 10016:
            case 10018:
                return "survey";
            default:
                return "credits";
        }
    }

    public static IAPProduct findProduct(List<IAPProduct> products, String productID) {
        for (IAPProduct p : products) {
            if (p.productID.equals(productID)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The free items available now. The desktop has no video ads, surveys or app invite links.
     */
    public static Collection<IAPProduct> getFreeProducts(boolean desktop) {
        List<IAPProduct> list = new ArrayList<>();
        String ok = TranslationManager.translate("btnOK");
        if (!desktop && InterstitialManager.getInstance().isRewardedReady()) {
            int reward = SchnopsnSettingsData.getInstance().getCurrentReward();
            list.add(new IAPProduct("free.video", 10011, TranslationManager.translate("freeCreditsTitle"),
                    TranslationManager.translate("notEnoughCreditsVideoText", reward), "+" + reward, true));
        }
        int surveyReward = PollfishManager.getInstance().getReward();
        if (!desktop && PollfishManager.getInstance().isPollReady()) {
            list.add(new IAPProduct("free.survey", 10016, TranslationManager.translate("txtSurveyTitle", surveyReward),
                    TranslationManager.translate("txtSurveyText", surveyReward), "+" + surveyReward, true));
        }
        if (!desktop && PollfishManager.getInstance().isPollWallReady()) {
            list.add(new IAPProduct("free.offerwall", 10018, TranslationManager.translate("freeCreditsTitle"),
                    TranslationManager.translate("txtSurveyText", surveyReward), ok, true));
        }
        if (SchnopsnSettingsData.getInstance().isCouponEnabled()) {
            list.add(new IAPProduct("free.voucher", 10010, TranslationManager.translate("code"),
                    TranslationManager.translate("freeCreditsTitle"), ok, true));
        }
        list.add(new IAPProduct("free.mail", 10012, TranslationManager.translate("btnInviteFriend"),
                TranslationManager.translate("optionEmail"), ok, true));
        if (!desktop) {
            list.add(new IAPProduct("free.invite", 10009, TranslationManager.translate("btnInviteFriend"),
                    TranslationManager.translate("facebookInviteNewText"), ok, true));
            list.add(new IAPProduct("free.branch", 10020, TranslationManager.translate("btnInviteFriend"),
                    TranslationManager.translate("facebookInviteNewText"), ok, true));
        }
        return list;
    }

    /**
     * Orders by type, so equal kinds stay together.
     */
    public static void sortProducts(List<IAPProduct> products) {
        products.sort(Comparator.comparingInt(IAPProduct::getType));
    }

    /**
     * Drops store items the store gave no price for (not purchasable now) and repeated product ids.
     */
    public static void trimProducts(List<IAPProduct> products) {
        List<String> seen = new ArrayList<>();
        products.removeIf(p -> p.strPrice == null || p.strPrice.isEmpty() || seen.contains(p.productID) || !seen.add(p.productID));
    }

    public String getProductID() {
        return productID;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStrPrice() {
        return strPrice;
    }

    public void setStrPrice(String strPrice) {
        this.strPrice = strPrice;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
