/*
 * Handles the backend reply to a usage report for one partner app. It reads the backend usage for
 * the package from "AppUsages" and compares the reward level reached by stored frontend usage with
 * the level reached by backend usage. It shows a toast when the level rose or when a repeat reward
 * at the last level is due. It then stores the backend usage and last reward time on the partner
 * app and saves state. Inconsistent data and exceptions are sent as "usage-collection" crash
 * reports.
 */
package ads.webview;

import android.content.Context;

import io.adjoe.sdk.SharedPreferencesProvider;

import org.json.JSONObject;

public final class UsageResponseHandler extends BaseResponseHandler
{
    
    public final String  partnerPackage;
    /**
     * The store and report calls here all use context2; the inherited context is used only by the
     * base error hook.
     */
    public final Context context2;
    public final long    lastRewardTime;
    
    public UsageResponseHandler(Context context, String partnerPackage, Context context2,
            long lastRewardTime)
    {
        super(context);
        this.partnerPackage = partnerPackage;
        this.context2 = context2;
        this.lastRewardTime = lastRewardTime;
    }
    
    @Override
    public void onError(f.c.e.a error)
    {
        // The base hook may throw ApiException for 406 or 403, and then the reset below is
        // skipped.
        super.onError(error);
    
        try {
            SdkStateHelper.OfferwallStore.reset(context2);
        } catch(Exception ignore){
        }
        
    }
    
    @Override
    public void onResponse(final JSONObject response)
    {
        try {
            
            final JSONObject usages = response.optJSONObject("AppUsages");
            // A reply without "AppUsages" leaves all stored state untouched.
            if (null == usages) {
                return;
            }
            
            // optLong yields 0 when the package key is missing, which reads as zero backend usage.
            final long backendUsage = usages.optLong(partnerPackage);
            
            final PartnerApp partnerApp = SdkStateHelper.OfferwallStore.findPartnerApp(context2, partnerPackage);
            if (null == partnerApp) {
                CrashReport.create("usage-collection")
                        .setMessage("Could not find partner app after sending usage")
                        .putExtra("PartnerAppPackageName", partnerPackage)
                        .putExtra("Usage", String.valueOf(backendUsage))
                        .setThrowable(new Exception())
                        .addThreadInfo()
                        .addProcessInfo()
                        .addDeviceInfo(context2)
                        .appendDatabaseLog()
                        .send(context2);
                SdkStateHelper.OfferwallStore.saveState(context2);
                return;
            }
    
            final long frontendUsage = partnerApp.getUsage();
    
            // Both usages are divided by 1000 before the level lookup, with integer division, e.g.
            // 125999 becomes 125.
            final RewardLevel frontendRewardLevel =
                    SdkStateHelper.OfferwallStore.getRewardLevel(context2, partnerPackage, frontendUsage / 1000);
    
            final RewardLevel backendRewardLevel =
                    SdkStateHelper.OfferwallStore.getRewardLevel(context2, partnerPackage, backendUsage / 1000);
    
            final long repeatReward;
    
            // A repeat reward is computed only when the backend reached a level, the
            // "RepeatMaxLevel" flag is on, and that level equals the last reward level.
            if(
                null != backendRewardLevel &&
                SharedPreferencesProvider.getBoolean(context2, SdkStateHelper.OfferwallStore.toConfigKey("RepeatMaxLevel"), false)){
        
                final RewardLevel lastRewardLevel =
                        SdkStateHelper.OfferwallStore.getLastRewardLevel(context2, partnerPackage);
        
                if(
                                backendRewardLevel.equals(lastRewardLevel)
                ){
                    
                    final long currentLastAccumTime = SdkStateHelper.OfferwallStore.getAccumulatedTime(context2, partnerPackage, frontendRewardLevel == null ? 0 : frontendRewardLevel.getLevel());
                    final long newLastAccumTime = SdkStateHelper.OfferwallStore.getAccumulatedTime(context2, partnerPackage, lastRewardLevel.getLevel());
        
                    // The time past the frontend usage, minus the accumulated time between the
                    // frontend level and the last level, is counted in whole units, and each unit
                    // pays the level's reward. Example: 700 - 400 - 100 = 200 seconds, unit 60,
                    // reward 5: 200/60 = 3 units, so 15.
                    repeatReward = (((backendUsage / 1000) - (frontendUsage / 1000) - (newLastAccumTime - currentLastAccumTime)) / lastRewardLevel.getUnit()) * lastRewardLevel.getReward();
                }else{
                    repeatReward = 0;
                }
            }else{
                repeatReward = 0;
            }
    
            // No backend level while the frontend has one means stored usage is ahead; this is
            // reported, and state is saved without updating the partner app.
            final boolean missedReward = backendRewardLevel == null && frontendRewardLevel != null;
    
            if (missedReward) {
        
                CrashReport.create("usage-collection")
                        .setMessage("Frontend has more usage than backend")
                        .putExtra("BackendUsage", String.valueOf(backendUsage))
                        .putExtra("FrontendUsage", String.valueOf(frontendUsage))
                        .putExtra("CurrentRewardLevel", String.valueOf(frontendRewardLevel))
                        .putExtra("NextRewardLevel", String.valueOf(backendRewardLevel))
                        .setThrowable(new Exception())
                        .addThreadInfo()
                        .addProcessInfo()
                        .addDeviceInfo(context2)
                        .appendDatabaseLog()
                        .send(context2);
                SdkStateHelper.OfferwallStore.saveState(context2);
                return;
            }
            
            
            // A missing level counts as 0, so the comparisons below work when either side is null.
            final int currentRewardLevel = frontendRewardLevel == null ? 0 : frontendRewardLevel.getLevel();
            final int nextRewardLevel = backendRewardLevel == null ? 0 : backendRewardLevel.getLevel();
            final boolean suppressToast = SharedPreferencesProvider.getBoolean(context2, SdkStateHelper.OfferwallStore.toConfigKey("SuppressRewardToast"), false);
            
            // A level-up toast needs toasts not to be suppressed, a positive reward for the levels
            // crossed, and the app not in the foreground.
            if (
                    !suppressToast &&
                            nextRewardLevel > currentRewardLevel
            ) {
                final long reward = SdkStateHelper.OfferwallStore.calculateReward(context2, partnerPackage, currentRewardLevel, nextRewardLevel);
                if (reward > 0 &&
                            !SdkStateHelper.isInForeground(context2)
                ) {
                    SdkStateHelper.OfferwallStore.showRewardToast(
                        context2,
                        partnerApp.getPackageName(),
                        reward,
                        backendRewardLevel.getName(),
                        "#FFFFFF"
                    );
                }
            }
    
            // The repeat-reward toast needs equal levels while the branch above needs a higher
            // next level, so at most one of the two toasts is shown.
            if (
                !suppressToast &&
                        currentRewardLevel == nextRewardLevel &&
                        repeatReward > 0
            ) {
                if (
                        !SdkStateHelper.isInForeground(context2)
                ) {
                    SdkStateHelper.OfferwallStore.showRewardToast(
                            context2,
                            partnerApp.getPackageName(),
                            repeatReward,
                            backendRewardLevel.getName(),
                            "#FFFFFF"
                    );
                }
            }
            // The backend usage replaces the frontend value, so the next response compares against
            // what the backend confirmed.
            partnerApp.setUsage(backendUsage);
            partnerApp.setLastRewardTime(lastRewardTime);
    
            SdkStateHelper.OfferwallStore.savePartnerApp(context2, partnerApp);
            
            SdkStateHelper.OfferwallStore.savePartnerApp(context2, partnerApp);
            SdkStateHelper.OfferwallStore.saveState(context2);
    
        } catch (final Exception e) {
            CrashReport.create("usage-collection")
                    .setMessage("Exception while processing usage response")
                    .putExtra("Response", String.valueOf(response))
                    .putExtra("UsageAppPackageName", partnerPackage)
                    .setThrowable(e)
                    .addThreadInfo()
                    .addProcessInfo()
                    .addDeviceInfo(context2)
                    .appendDatabaseLog()
                    .send(context2);
        }
    }
    
}
