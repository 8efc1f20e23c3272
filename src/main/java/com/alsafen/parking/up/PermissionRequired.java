/*
 * An exception that records which permissions and special grants the app still lacks, checking
 * each against App.self. Callers build it through the constructors or factories, set optional
 * flags with chained setters, then call throwIfNeeded, which throws the instance itself only when
 * something is still missing. getMessage returns the explicit detail message, or else builds one
 * from string resources for each missing item. getPermissions2RequestA reduces the list to what
 * still needs a request, handling the usage-stats and overlay permissions by their own checks.
 */
package com.alsafen.parking.up;

import com.alsafen.parking.App;
import com.alsafen.parking.R;
import com.alsafen.parking.model.MagReply;
import com.alsafen.parking.tts.MyTTS;
import com.robinlabs.utils.BaseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermissionRequired extends Exception{
    static final long serialVersionUID = 1L;
    public static final String TAG="PermissionRequired";
    /**
     * Pairs of permission name and explanation string resource id; getMessage matches on the first
     * element and appends the second.
     */
    private static final Object[][] permExplanations={
        {"android.permission.RECORD_AUDIO",R.string.robin_needs_record_audio},
        {"android.permission.PACKAGE_USAGE_STATS",R.string.robin_needs_usage_stats_permission},
        {"android.permission.SYSTEM_ALERT_WINDOW",R.string.robin_needs_overlay_permission}
    };
    /**
     * Permissions that make shouldRequire2BAssistant answer true, looked up by
     * isPermissionRequiring2beDflAssistant.
     */
    private static final String[] permissionsRequiring2beDflAssistant = {
        "android.permission.READ_SMS",
        "android.permission.SEND_SMS",
        "android.permission.WRITE_SMS",
        "android.permission.RECEIVE_SMS",
        "android.permission.RECEIVE_WAP_PUSH",
        "android.permission.RECEIVE_MMS",
        "android.permission.READ_CALL_LOG",
        "android.permission.BIND_VOICE_INTERACTION"
    };
    /**
     * Keeps only the permissions App.self.hasPermission reports as missing; empty input comes back
     * unchanged, and the result is null when all are granted.
     */
    private static String[] filterOutNotGrantedPermsOnly(String...perms){
        if(!BaseUtils.isEmpty(perms)){
            ArrayList<String> a=new ArrayList();
            for(String p:perms)
                if(!App.self.hasPermission(p))
                    a.add(p);
            if(BaseUtils.isEmpty(a))
                perms=null;
            else
                perms=a.toArray(new String[a.size()]);
        }
        return perms;
    }
    public static PermissionRequired fromPermissionList(String ... permissions){
        return new PermissionRequired(null,permissions);
    }
    public static PermissionRequired fromPermissionList(List<String> permissions){
        return new PermissionRequired(null,permissions);
    }
    /**
     * Null when the constructor took a single word as the permission name, which makes getMessage
     * build its own text.
     */
    private final String detailMessage;
    protected String[] permissions=null;
    private String[] getPermissions() {
        return permissions;
    }
    public static boolean isPermissionRequiring2beDflAssistant(String permission){
        return BaseUtils.indexOf(permissionsRequiring2beDflAssistant,permission)>=0;
    }
    public static PermissionRequired locationAccessRequired(){
        return new PermissionRequired(R.string.PMRQ_Location,"android.permission.ACCESS_FINE_LOCATION");
    }
    
	/**
	 * Set and read by callers only; this class never uses it.
	 */
	protected MagReply reply=null;	
    public PermissionRequired(){
        this(null,(String[])null);
    }
    // a single word without permissions is taken as the only permission name
    public PermissionRequired(String detailMessage,String ... permissions){
        boolean messageIsPermission;
        // Example: ("android.permission.CAMERA") with no permissions gives a null message and
        // permissions {"android.permission.CAMERA"}, while "Camera needed" contains a space and
        // stays the message.
        this.detailMessage=(messageIsPermission=BaseUtils.isEmpty(permissions)&&!BaseUtils.isEmpty(detailMessage)&&detailMessage.indexOf(' ')<0)?null:detailMessage;
        this.permissions=messageIsPermission?new String[]{ detailMessage }:permissions;
    }
    public PermissionRequired(String detailMessage,Collection<String> permissions){
        // The collection is copied into an array sized by its element count before delegating.
        this(detailMessage,BaseUtils.toArray(permissions,new String[BaseUtils.sizeof(permissions)]));
    }
    public PermissionRequired(int detailMessageRId,String ... permissions){
        this(App.self.getString(detailMessageRId),permissions);
    }
    public String[] getPermissions2RequestA(){
        return getPermissions2RequestA(true);
    }
    /**
     * With removeSpecial true, PACKAGE_USAGE_STATS and SYSTEM_ALERT_WINDOW are always dropped;
     * with false, each is kept only when its own grant check fails. Other permissions are kept
     * when hasPermissionA is false, and the result is null when nothing remains.
     */
    public String[] getPermissions2RequestA(boolean removeSpecial){
        String[] permissions=getPermissions();
        if(!BaseUtils.isEmpty(permissions)){
            ArrayList<String> a=new ArrayList<String>();
            for(String permission:permissions){
                if("android.permission.PACKAGE_USAGE_STATS".equals(permission)){
                    if(!removeSpecial&&!App.self.hasUsageStatsPermission())
                        a.add(permission);
                }else if( "android.permission.SYSTEM_ALERT_WINDOW".equals(permission) ){
                    if(!removeSpecial&&!App.self.canDrawOverOtherApplications())
                        a.add( permission );
                }else if(!App.self.hasPermissionA(permission))
                	a.add(permission);
            }
            if(!BaseUtils.isEmpty(a))
                return a.toArray(new String[a.size()]);
        }
        return null;
    }
    public MagReply getReply() {
		return reply;
	}
	public void setReply(MagReply reply) {
		this.reply = reply;
	}
	/**
	 * True only when assistant selection is possible, the app is not already the current
	 * assistant, and at least one listed permission is in permissionsRequiring2beDflAssistant.
	 */
	public boolean shouldRequire2BAssistant(){
        if(!App.self.isDefaultAssistantSelectionPossible())
            return false;
        String[] permissions=getPermissions();
        if(App.self.isRobinCurrentAssist())
            return false;
        if(permissions==null)
            return false;
        for(String dangerousPerm:permissions)
            if(isPermissionRequiring2beDflAssistant(dangerousPerm))
                return true;
        return false;
    }
    /**
     * True only when usage-stats access is missing, can still be obtained, and PACKAGE_USAGE_STATS
     * is in the list.
     */
    public boolean shouldRequireUsageStatsPermission(){
        if(App.self.hasUsageStatsPermission())
            return false;
        if(!App.self.isPossible2ObtainUsageStatsPermission())
            return false;
        String[] permissions=getPermissions();
        if(BaseUtils.isEmpty(permissions))
            return false;
        for(String pm:permissions)
            if("android.permission.PACKAGE_USAGE_STATS".equals(pm))
                return true;
        return false;
    }
    /**
     * Only stored and returned here; setters return this so calls can be chained.
     */
    protected boolean initPermission=false;
    public boolean isInitPermission() {
        return initPermission;
    }
    public PermissionRequired setInitPermission(boolean initPermission) {
        this.initPermission = initPermission;
        return this;
    }
    /**
     * Makes overlay permission part of isItNecessaryAnythingToDo and getMessage.
     */
    protected boolean requireFloatingButton=false;
    /**
     * Makes notification policy access part of isItNecessaryAnythingToDo and getMessage.
     */
    protected boolean accessNotificationPolicyRequired=false;
    public boolean isRequireFloatingButton() {
        return requireFloatingButton;
    }
    public PermissionRequired setRequireFloatingButton(boolean requireFloatingButton) {
        this.requireFloatingButton=requireFloatingButton;
        return this;
    }
    public boolean isAccessNotificationPolicyRequired() {
        return accessNotificationPolicyRequired;
    }
    public PermissionRequired setAccessNotificationPolicyRequired(boolean accessNotificationPolicyRequired) {
        this.accessNotificationPolicyRequired=accessNotificationPolicyRequired;
        return this;
    }
    public PermissionRequired setRequireFloatingButton(){
        return setRequireFloatingButton(true);
    }
    public boolean isItNecessaryAnythingToDo(){
        // Any one of three gaps is enough: overlay requested but not drawable, a listed permission
        // not granted, or notification policy requested but not accessible.
        return (requireFloatingButton&&!App.self.canDrawOverOtherApplications())||!App.self.hasAllPrmissions( permissions )||(accessNotificationPolicyRequired&&!App.self.canAccessNotificationPolicy());
    }
    public void throwIfNeeded()throws PermissionRequired{
        // Throws this same instance, so flags and reply set earlier reach the catcher.
        if(isItNecessaryAnythingToDo())
            throw this;
    }
    public String getMessage(){
        String r;
        // An explicit detail message is returned as is; only a null message leads to a composed
        // text.
        if((r=detailMessage)==null){
            String[] pms=filterOutNotGrantedPermsOnly(permissions);
            int pmsLen=BaseUtils.sizeof(pms);
            StringBuilder sb=new StringBuilder();
            // Local helper that puts a newline before each entry unless the builder is still
            // empty, so explanations follow the PMRQ_many heading on separate lines.
            class SBHelper{
                public SBHelper(){
                    
                }
                StringBuilder append(Object text){
                    if(!BaseUtils.isEmpty(sb))
                        sb.append('\n');
                    sb.append(MyTTS.Wrapper.getCharSequence(text));
                    return sb;
                }
            }
            SBHelper si=new SBHelper();
            boolean notifyNotGranted=accessNotificationPolicyRequired&&!App.self.canAccessNotificationPolicy();
            boolean overlayNotGranted=requireFloatingButton&&!App.self.canDrawOverOtherApplications();
            // Example: one missing permission plus an ungranted overlay flag gives 1 + 1 = 2, so
            // the PMRQ_many heading is added.
            int totalNotPresent=pmsLen+BaseUtils.count(notifyNotGranted,overlayNotGranted);
            if(totalNotPresent>0){
                if(totalNotPresent>1)
                    sb.append(App.self.getString(R.string.PMRQ_many));
                // Both branches do the same lookup; a permission without an entry in
                // permExplanations adds no text.
                if(pmsLen==1){
                    final int idx=BaseUtils.indexOf( permExplanations,pms[0],(String u,Object[]e)-> !BaseUtils.isEmpty(e)&&BaseUtils.eq(u,e[0]) );
                    if(idx>=0)
                        si.append(permExplanations[idx][1]);
                }else if(pmsLen>0)
                    for(String pmp:pms){
                        final int idx=BaseUtils.indexOf( permExplanations,pmp,(String u,Object[]e)-> !BaseUtils.isEmpty(e)&&BaseUtils.eq(u,e[0]) );
                        if(idx>=0)
                            si.append(permExplanations[idx][1]);
                    }
                if(overlayNotGranted)
                    si.append(R.string.robin_needs_overlay_permission);
                if(notifyNotGranted)
                    si.append(R.string.robin_needs_notification_settings);
                // Can return an empty string when every missing permission lacks an explanation
                // and no flag applies.
                return sb.toString();
            }
        }
        // Null when there is no detail message and nothing is missing.
        return r;
    }
}
