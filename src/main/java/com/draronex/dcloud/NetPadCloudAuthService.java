/*
 * Client-side wrappers for a remote authorization web service. Nearly every public method forwards
 * a remote operation name, its parameter object and a fastjson TypeReference to the inherited
 * doInvoke, which returns an OperatingResult of the expected payload type. CallService and
 * OnlineSCallService fill in a form-encoded content type when none is set and pass 10000 for
 * doInvoke's two numeric arguments, where most wrappers pass 0; queryAreaAllowInfo and
 * requestLingPaoCertificate go through CallService. backupFileEntry2OSS first asks for an upload
 * URL through a private call, then uploads a local file with OkHttpUtil. changeUsedChannel and
 * ackChangeUsedChannel bypass doInvoke: they post a form to the caller's base URL plus
 * PS90_AUTH_SVC and unwrap the XML reply themselves.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdasQueryStateServiceResult;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.EmailCheckResult;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.EmulateServiceResult;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceResult;
import com.draronex.dcloud.models.GetVPINServiceParameter;
import com.draronex.dcloud.models.GetVPINServiceResult;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PayServiceParameter;
import com.draronex.dcloud.models.PayServiceResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.PhoneCheckCodeResult;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.TranslateResult;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.dcloud.models.ValidateContactWayResult;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.dcloud.parameter.UsedChannelBizParameter;
import com.draronex.dcloud.result.CheckUsedChannelResult;
import com.draronex.dcloud.result.GetOSSAuthorizeResult;
import com.draronex.diagnostic.fwcom.net.OkHttpUtil;
import com.draronex.diagnostic.fwcom.net.TimeoutType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * 用户模块相关接口
 */
public class NetPadCloudAuthService extends NetPadCloudService
{
    /**
     * Log tag for the messages backupFileEntry2OSS writes.
     */
    public final static String TAG = "NetPadCloudAuthService";

    /**
     * Path appended to the caller-supplied base URL in changeUsedChannel and ackChangeUsedChannel,
     * followed by the operation segment such as /ChangeUsedCountry. It has no trailing slash, so
     * that segment supplies its own.
     */
    public final static String PS90_AUTH_SVC = "/ps90svc/AuthService.asmx";

    public NetPadCloudAuthService(String serviceUri)
    {
        // Keeps nothing itself and passes the URI to NetPadCloudService. The two channel methods
        // below never read it and build their address from their url argument instead.
        super (serviceUri);
    }

    /**
     * 用户登录
     * @param parameter
     * @return
     */
    public OperatingResult<LoginServiceResult> login(LoginServiceParameter parameter)
    {
        // Each wrapper passes a fresh anonymous TypeReference subclass so fastjson can recover the
        // full generic type at run time despite erasure, here OperatingResult of
        // LoginServiceResult. The two trailing zeros are doInvoke's numeric arguments, which
        // CallService sets to 10000 instead.
        return doInvoke(
                "Login",
                parameter,
                new TypeReference<OperatingResult<LoginServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 获取VPIN码
     * @param parameter
     * @return
     */
    public OperatingResult<GetVPINServiceResult> getVPin(GetVPINServiceParameter parameter)
    {
        // As backupFileEntry2OSS shows, a usable reply needs isSuccess true and a non-null Result,
        // so callers of this and the other wrappers should check both.
        return doInvoke(
                "GetVPIN",
                parameter,
                new TypeReference<OperatingResult<GetVPINServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 模拟器数据
     * @param parameter
     * @return
     */
    public OperatingResult<EmulateServiceResult> emulate(EmulateServiceParameter parameter)
    {
        // No parameter validation happens here, so a null or incomplete parameter reaches doInvoke
        // as is.
        return doInvoke(
                "Emulate",
                parameter,
                new TypeReference<OperatingResult<EmulateServiceResult>>() {},
                0,
                0
        );
    }

    public OperatingResult<GetEmulateStateServiceResult> getEmulateState(GetEmulateStateServiceParameter parameter)
    {
        // Same forwarding pattern as emulate, against GetEmulateState, with
        // GetEmulateStateServiceResult as the decoded payload.
        return doInvoke(
                "GetEmulateState",
                parameter,
                new TypeReference<OperatingResult<GetEmulateStateServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 从排程服务中获取VW PIN码
     * @param parameter
     * @return
     */
    public OperatingResult<StringServiceResult> getVWPin(AdvanceQueueAlgServiceParameter.VWPinParameter parameter)
    {
        // The PIN comes back in a plain StringServiceResult rather than a dedicated result type.
        return doInvoke(
                "GetVWPin",
                parameter,
                new TypeReference<OperatingResult<StringServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 从排程服务中获取激活状态
     * @param parameter
     * @return
     */
    public OperatingResult<AdvanceQueueAlgServiceResult.VWPinStateResult> getVWPinState(AdvanceQueueAlgServiceParameter.VWPinStateParameter parameter)
    {
        // Takes VWPinStateParameter, the same type getVWPinOrder takes, so one parameter object
        // can serve both the state query and the order query.
        return doInvoke(
                "GetVWPinState",
                parameter,
                new TypeReference<OperatingResult<AdvanceQueueAlgServiceResult.VWPinStateResult>>() {},
                0,
                0
        );
    }

    /**
     * 从排程服务中获取服务订单ID
     * @param parameter
     * @return
     */
    public OperatingResult<AdvanceQueueAlgServiceResult.VWPinOrderResult> getVWPinOrder(AdvanceQueueAlgServiceParameter.VWPinStateParameter parameter)
    {
        // Only the operation name and the VWPinOrderResult payload type differ from getVWPinState.
        return doInvoke(
                "GetVWPinOrder",
                parameter,
                new TypeReference<OperatingResult<AdvanceQueueAlgServiceResult.VWPinOrderResult>>() {},
                0,
                0
        );
    }

    /**
     * 获取PIN码的价格list
     *
     * @param parameter
     * @return
     */
    public OperatingResult<PayServiceResult.QueryPinPriceResult> queryPinPrice(PayServiceParameter.QueryPinPriceParameter parameter)
    {
        return doInvoke(
                "QueryPinPrice",
                parameter,
                new TypeReference<OperatingResult<PayServiceResult.QueryPinPriceResult>>() {},
                0,
                0
        );
    }

    /**
     * 生成一个用于支付的二维码
     *
     * @param parameter
     * @return
     */
    public OperatingResult<PayServiceResult.GetPinQrcodeResult> getPinQrcode(PayServiceParameter.GetPinQrcodeParameter parameter)
    {
        // Remote GetPinQrcode, decoded into PayServiceResult.GetPinQrcodeResult.
        return doInvoke(
                "GetPinQrcode",
                parameter,
                new TypeReference<OperatingResult<PayServiceResult.GetPinQrcodeResult>>() {},
                0,
                0
        );
    }

    /**
     * 二维码交易结果查询接口
     *
     * @param parameter
     * @return
     */
    public OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult> getTradeStateByQrcode(StringServiceParameter parameter)
    {
        // Unlike the other payment calls, this one takes the generic StringServiceParameter, so
        // the query value travels as a single string rather than in a dedicated parameter class.
        return doInvoke(
                "GetTradeStateByQrcode",
                parameter,
                new TypeReference<OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult>>() {},
                0,
                0
        );
    }

    /**
     * 二维码交易开始接口
     *
     * @param parameter
     * @return
     */
    public OperatingResult<StringServiceResult> beginTrade(PayServiceParameter.BeginTradeParameter parameter)
    {
        // BeginTrade is decoded as a StringServiceResult while EndTrade below is decoded as a
        // BooleanServiceResult, so the two trade calls return different shapes.
        return doInvoke(
                "BeginTrade",
                parameter,
                new TypeReference<OperatingResult<StringServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 二维码交易结束接口
     *
     * @param parameter
     * @return
     */
    public OperatingResult<BooleanServiceResult> endTrade(PayServiceParameter.EndTradeParameter parameter)
    {
        return doInvoke(
                "EndTrade",
                parameter,
                new TypeReference<OperatingResult<BooleanServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 激活接口
     * @param parameter
     * @return
     */
    public OperatingResult<ActivateServiceResult> activateAccount(ActivateParameter parameter)
    {
        // Remote ActivateAccount. thirdActivateAccount below calls a separate operation with its
        // own parameter and result types.
        return doInvoke(
                "ActivateAccount",
                parameter,
                new TypeReference<OperatingResult<ActivateServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * VIN汇报
     * @param parameter
     * @return BooleanServiceResult
     */
    public OperatingResult<BooleanServiceResult> reportVIN(ReportVINServiceParameter parameter)
    {
        // ReportVIN is decoded only as a BooleanServiceResult, the same shape reportLocation and
        // reportDiagnoseRecord use.
        return doInvoke(
                "ReportVIN",
                parameter,
                new TypeReference<OperatingResult<BooleanServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 获取DaidaLib地址
     *
     * @param parameter
     * @return StringServiceResult
     */
    public OperatingResult<StringServiceResult> getDaidaLibUrl(PadCloudWebServiceParameter parameter)
    {
        return doInvoke(
                "GetDaidaLibUrl",
                parameter,
                new TypeReference<OperatingResult<StringServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 检查APP版本
     * @param parameter CheckAppVersionServiceParameter
     * @return CheckAppVersionServiceResult
     */
    public OperatingResult<CheckAppVersionServiceResult> checkAppVersion(CheckAppVersionServiceParameter parameter)
    {
        // The Java name checkAppVersion maps to the remote operation CheckVersion, so the two
        // names differ when tracing a request.
        return doInvoke(
                "CheckVersion",
                parameter,
                new TypeReference<OperatingResult<CheckAppVersionServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 发送SMS校验码
     * @param parameter
     * @return PhoneCheckCodeResult
     */
    public OperatingResult<PhoneCheckCodeResult> SendPhoneCheckCode(PhoneCheckCodeParameter parameter) {
        // Capitalised like the remote operation name it sends, as are SendEmailCheckCode and
        // ValidateContactWay.
        return doInvoke(
                "SendPhoneCheckCode",
                parameter,
                new TypeReference<OperatingResult<PhoneCheckCodeResult>>() {},
                0,
                0
        );
    }

    /**
     * 发送Email校验码
     *
     * @param parameter EmailCheckParmeter
     * @return EmailCheckResult
     */
    public OperatingResult<EmailCheckResult> SendEmailCheckCode(EmailCheckParmeter parameter)
    {
        // EmailCheckParmeter is used with its declared spelling; the operation name
        // SendEmailCheckCode is sent verbatim.
        return doInvoke(
                "SendEmailCheckCode",
                parameter,
                new TypeReference<OperatingResult<EmailCheckResult>>() {},
                0,
                0
        );
    }


    /**
     * 校验校验码
     * @param parameter ValidateContactWayParameter
     * @return ValidateContactWayResult
     */
    public OperatingResult<ValidateContactWayResult> ValidateContactWay(ValidateContactWayParameter parameter)
    {
        return doInvoke(
                "ValidateContactWay",
                parameter,
                new TypeReference<OperatingResult<ValidateContactWayResult>>() {},
                0,
                0
        );
    }

    /**
     * 经纬度上报
     * @param parameter ReportLocationServiceParameter
     * @return BooleanServiceResult
     */
    public OperatingResult<BooleanServiceResult> reportLocation(ReportLocationServiceParameter parameter)
    {
        return doInvoke(
                "ReportLocation",
                parameter,
                new TypeReference<OperatingResult<BooleanServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 诊断记录上报
     * @param parameter ReportDiagnoseRecordServiceParameter
     * @return BooleanServiceResult
     */
    public OperatingResult<BooleanServiceResult> reportDiagnoseRecord(ReportDiagnoseRecordServiceParameter parameter)
    {
        return doInvoke(
                "ReportDiagnoseRecord",
                parameter,
                new TypeReference<OperatingResult<BooleanServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 获取OSS路径
     * @param parameter GetAuthFileParameter
     * @return OSSBaseModel
     */
    public OperatingResult<OSSBaseModel> getAuthInfo(GetAuthFileParameter parameter)
    {
        // The Java name getAuthInfo maps to the remote GetAuthFile, and the payload is decoded as
        // OSSBaseModel.
        return doInvoke("GetAuthFile",
                parameter,
                new TypeReference<OperatingResult<OSSBaseModel>>() {},
                0,
                0
        );
    }

    /**
     * 通用(强化)接口
     */
    public <T> OperatingResult<T> CallService(CallServiceParameter parameter,TypeReference<OperatingResult<T>> type)
    {
        // Applies the form-urlencoded UTF-8 default only when the caller left ContentType null or
        // empty, and keeps any explicit value. The default is written into the caller's object, so
        // a reused parameter keeps it. parameter must not be null, because its field is read
        // before any check.
        if (TextUtils.isEmpty(parameter.ContentType))
        {
            parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        // Always sends the fixed remote operation CallService and passes 10000 for both numeric
        // arguments, where the direct wrappers pass 0.
        return doInvoke("CallService", parameter,type, 10000, 10000);
    }

    /**
     * 松耦合离线解析通用(强化)接口
     */
    public <T> OperatingResult<T> OnlineSCallService(CallServiceParameter parameter, TypeReference<OperatingResult<T>> type) {
        // Same content-type defaulting as CallService, including the write into the caller's
        // parameter.
        if (TextUtils.isEmpty(parameter.ContentType)) {
            parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        // Differs from CallService only in the remote operation name, OnlineSCallService.
        return doInvoke("OnlineSCallService", parameter, type, 10000, 10000);
    }

    /**
     * 绑定零件服务
     *
     * @param parameter
     * @return
     */
    public OperatingResult<AdasActivateServiceResult> activateAdas(AdasActivateParameter parameter)
    {
        // activateAdas maps to the remote BindPart operation.
        return doInvoke(
                "BindPart",
                parameter,
                new TypeReference<OperatingResult<AdasActivateServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 查询零件ADAS绑定状态
     *
     * @param parameter
     * @return AdasQueryStateServiceResult
     */
    public OperatingResult<AdasQueryStateServiceResult> queryAdasState(AdasQueryStateParameter parameter)
    {
        // queryAdasState maps to the remote GetBindPart operation.
        return doInvoke(
                "GetBindPart",
                parameter,
                new TypeReference<OperatingResult<AdasQueryStateServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 第三方平台激活
     * @param parameter
     * @return
     */
    public OperatingResult<ThirdActivateAccountServiceResult> thirdActivateAccount(ThirdActivateAccountParameter parameter)
    {
        return doInvoke(
                "ThirdActivateAccount",
                parameter,
                new TypeReference<OperatingResult<ThirdActivateAccountServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 云端唯一授权版本获取
     */
    public OperatingResult<AreaAllowInfoServiceResult> queryAreaAllowInfo(CallServiceParameter parameter)
    {
        // Goes through CallService, so the content-type default applies. Unlike reportAppLog, it
        // leaves the parameter's ServiceName and Invoke as the caller set them.
        return CallService(
                parameter,
                new TypeReference<OperatingResult<AreaAllowInfoServiceResult>>(){}
        );
    }

    /**
     * 提交用户反馈
     * @param parameter
     * @return FeedBackResult
     */
    public OperatingResult<FeedBackResult> feedbackCommit(FeedBackParameter parameter)
    {
        // feedbackCommit maps to the remote AddCustomerFeedback operation.
        return doInvoke(
                "AddCustomerFeedback",
                parameter,
                new TypeReference<OperatingResult<FeedBackResult>>() {},
                0,
                0
        );
    }

    /**
     * 上传版本信息
     * @param parameter
     * @return
     */
    public OperatingResult<Object> reportVersionInfo(String parameter)
    {
        // Passes a raw String rather than a parameter object under the remote SaveDeviceExtend,
        // and decodes the payload only as Object, so callers get it untyped.
        return doInvoke(
                "SaveDeviceExtend",
                parameter,
                new TypeReference<OperatingResult<Object>>() {},
                0,
                0
        );
    }

    /**
     * Remote GetTransResults with a TranslateParameter, decoded as TranslateResult.
     */
    public OperatingResult<TranslateResult> getTransResults(TranslateParameter parameter)
    {
        return doInvoke(
                "GetTransResults",
                parameter,
                new TypeReference<OperatingResult<TranslateResult>>() {},
                0,
                0
        );
    }

    /**
     * 请求灵跑证书
     */
    public OperatingResult<OperatingResult<OperatingResult<LingPaoCertificateResult>>> requestLingPaoCertificate(CallServiceParameter parameter)
    {
        // The declared type nests OperatingResult three levels deep around
        // LingPaoCertificateResult, so a caller reads Result three times to reach the certificate
        // payload and should check each level.
        return CallService(
                parameter,
                new TypeReference<OperatingResult<OperatingResult<OperatingResult<LingPaoCertificateResult>>>>() {}
        );
    }

    /**
     * 激活软件
     * @param parameter
     * @return
     */
    public OperatingResult<ActivateSubscriptionServiceResult> activateSubscriptionService(ActivateSubscriptionServiceParameter parameter)
    {
        // activateSubscriptionService maps to the remote ActivateCard operation.
        return doInvoke(
                "ActivateCard",
                parameter,
                new TypeReference<OperatingResult<ActivateSubscriptionServiceResult>>() {},
                0,
                0
        );
    }

    /**
     * 获取OSS文件操作授权链接
     *
     * @param parameter
     * @return
     */
    private OperatingResult<GetOSSAuthorizeResult> getOSSBackupAuthorize(GetOSSAuthorizeParameter parameter)
    {
        // Sends parameter.toString() after passing it through RemoteServiceProxy.desEncrypt,
        // rather than the object itself. Being private, it is reached in this class only from
        // backupFileEntry2OSS, after that method has checked both paths and the local file.
        return doInvoke(
                "GetUploadPresignedUrl",
                RemoteServiceProxy.desEncrypt(parameter.toString()),
                new TypeReference<OperatingResult<GetOSSAuthorizeResult>>() {},
                0,
                0
        );
    }

    /**
     * 执行文件备份入库
     *
     * @param parameter
     * @return
     */
    public String backupFileEntry2OSS(GetOSSAuthorizeParameter parameter)
    {
        // Both paths must be non-empty before any network call. Every failure path in this method
        // returns null rather than throwing.
        if (parameter == null
                || TextUtils.isEmpty(parameter.OSSFilePath)
                || TextUtils.isEmpty(parameter.LocalFilePath))
        {
            Log.i(TAG, "BKP file entry fail. (Parameter is empty)");
            return null;
        }
        File file = new File(parameter.LocalFilePath);
        // Checks the local file first so that no upload URL is requested for a missing file.
        if (!file.exists())
        {
            Log.i(TAG, "BKP file entry fail. (File is not exist)");
            return null;
        }

        // Requests the upload URL and headers for this parameter.
        OperatingResult<GetOSSAuthorizeResult> opr = getOSSBackupAuthorize(parameter);
        if (opr == null)
        {
            Log.i(TAG, "BKP file entry fail. (Authorize empty)");
            return null;
        }
        // A decoded reply that failed, or that succeeded with no Result, is logged with its
        // ErrorCode; the null case above has no code to log.
        if (!opr.isSuccess() || opr.Result == null)
        {
            Log.i(TAG, "BKP file entry fail. Authorize error: " + opr.ErrorCode);
            return null;
        }
        // Uploads using the URL and headers exactly as the service returned them, so any query
        // string on the URL goes with the request.
        boolean result = OkHttpUtil
                .build()
                .url(opr.Result.Url)
                .addHeaders(opr.Result.getHeaders())
                .putOSSFile(file);

        // A failed upload returns null without a log line, unlike the other failure paths.
        if (!result)
        {
            return null;
        }

        // Strips the query string so the caller gets the stored file's address without request
        // parameters. For a URL ending in backup.zip?sig=abc the result ends in backup.zip, and a
        // URL with no question mark is returned unchanged.
        String returnOSSFilePath = opr.Result.Url;
        if (returnOSSFilePath.indexOf("?") != -1)
        {
            returnOSSFilePath = returnOSSFilePath.substring(0, returnOSSFilePath.indexOf("?"));
        }

        Log.i(TAG, "BKP file entry success => " + returnOSSFilePath);
        return returnOSSFilePath;
    }

    /**
     * 日志入库 上传
     */
    public OperatingResult<OperatingResult> reportAppLog(CallServiceParameter parameter)
    {
        // Overwrites ServiceName, Invoke and ContentType with fixed values for the log upload,
        // replacing anything the caller set. A null parameter skips this and is passed on as is.
        if (parameter != null) {
            parameter.ServiceName="draronex.net.diagnosis_data";
            parameter.Invoke="/applog/upload";
            parameter.ContentType="application/json";
        }

          // Calls doInvoke directly with the CallService operation rather than through
          // CallService, so it passes 0 for both numeric arguments and the form default is never
          // applied. The payload is a raw OperatingResult.
          return doInvoke("CallService", parameter,new TypeReference<OperatingResult<OperatingResult>>(){}, 0, 0);

    }

    /**
     * 获取已授权的国家
     * @return
     */
    public OperatingResult<CheckUsedChannelResult> checkUsedChannel() {
        // Uses the doInvoke overload that takes TimeoutType.T5S instead of two numbers, and sends
        // a fresh UsedChannelBizParameter built without a channel name.
        return this.doInvoke("CheckUsedCountry", new UsedChannelBizParameter(), new TypeReference<OperatingResult<CheckUsedChannelResult>>() {}, TimeoutType.T5S);
    }

    /**
     * 更改授权国家
     * @param url
     * @param usedChannelName
     * @return
     */
    public OperatingResult<BooleanServiceResult> changeUsedChannel(String url, String usedChannelName)
    {
        // Serialises the channel name with NetPadCloudUpgradeService's helper. An empty result
        // means there is nothing to send, and the method returns null.
        String parameter = NetPadCloudUpgradeService.getRequestParameterString(new UsedChannelBizParameter(usedChannelName));
        if (TextUtils.isEmpty(parameter))
        {
            return null;
        }
        try {

            // The serialised parameter travels as a single form field named parameters.
            Map<String, String> paramBody = new HashMap<>();
            paramBody.put("parameters", parameter);

            String xmlResultBody = null;
            // Posts to the caller's url rather than the constructor's URI: for a url of base the
            // target is base/ps90svc/AuthService.asmx/ChangeUsedCountry.
            Response response = OkHttpUtil.getInstance().post(url + PS90_AUTH_SVC + "/ChangeUsedCountry", paramBody);
            if (response != null) {
                xmlResultBody = response.body().string();
            }

            // A null response and an empty body both become an OperatingResult carrying
            // NETWORK_ERROR. An unusable XML reply or an exception yields null instead, so callers
            // must handle both outcomes.
            if(TextUtils.isEmpty(xmlResultBody))
            {
                return new OperatingResult<>(NETWORK_ERROR);//网络错误
            }
            // Pulls the payload string out of the XML body with the inherited
            // getResponseStringFromXML; parseResponseResult then decodes it into the typed result.
            String responseString = getResponseStringFromXML(xmlResultBody);
            if (TextUtils.isEmpty(responseString))
            {
                return null;
            }

            return parseResponseResult(responseString, new TypeReference<OperatingResult<BooleanServiceResult>>() {});
        } catch (Exception ex) {
            // Any exception from posting, reading or parsing is printed, and the method falls
            // through to return null.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 授权国家修改确认
     * @param url
     * @param changedChannelName
     * @return
     */
    public OperatingResult<BooleanServiceResult> ackChangeUsedChannel(String url, String changedChannelName)
    {
        // Same flow as changeUsedChannel against AckChangeUsedCountry, with the same three
        // outcomes: a parsed result, a NETWORK_ERROR result or null.
        String parameter = NetPadCloudUpgradeService.getRequestParameterString(new UsedChannelBizParameter(changedChannelName));
        if (TextUtils.isEmpty(parameter))
        {
            return null;
        }
        try {

            Map<String, String> paramBody = new HashMap<>();
            paramBody.put("parameters", parameter);

            String xmlResultBody = null;
            Response response = OkHttpUtil.getInstance().post(url + PS90_AUTH_SVC + "/AckChangeUsedCountry", paramBody);
            if (response != null) {
                xmlResultBody = response.body().string();
            }

            if(TextUtils.isEmpty(xmlResultBody))
            {
                return new OperatingResult<>(NETWORK_ERROR);//网络错误
            }
            String responseString = getResponseStringFromXML(xmlResultBody);
            if (TextUtils.isEmpty(responseString))
            {
                return null;
            }

            return parseResponseResult(responseString, new TypeReference<OperatingResult<BooleanServiceResult>>() {});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getTestServiceUri() {
        // Fixed endpoint returned for the base class's test-URI hook. Unlike PS90_AUTH_SVC, it
        // ends in a slash.
        return "http://203.0.113.2:7003/AuthService.asmx/";
    }
}
