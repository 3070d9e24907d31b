package com.adventnet.wms.common.zvp;

import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessing;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingConstants;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingFileMeta;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingOutput;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingResponse;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A ZVP media processing request and its response, sent as wrapped data and read back on the other side.
 */
class ZVPMediaProcessingTest {

    private static final String FORMAT = "mp4:aac:h264:720p";

    private static ZVPMediaProcessing request() throws ZVPException {
        ZVPMediaProcessingFileMeta input = ZVPMediaProcessingFileMeta.getFileConversionInputFileMeta(
                ZVPMediaProcessingConstants.STORAGE_TYPE_STRATUS, "mov", 1048576L, "uploads", "/in/talk.mov");
        ZVPMediaProcessing mp = new ZVPMediaProcessing("mp-1", ZVPMediaProcessingConstants.MODULE_FILE_CONVERSION, input);
        ZVPMediaProcessingFileMeta output = ZVPMediaProcessingFileMeta.getFileConversionOutputFileMeta(
                ZVPMediaProcessingConstants.STORAGE_TYPE_DFS, "/out/talk.mp4", "org-9", "docs", "ear-1");
        mp.addMediaProcessingOutput(new ZVPMediaFormat("mp4", "aac", "h264", "720p"), output);
        mp.setUltrafastConfiguration(true);
        return mp;
    }

    @Test
    void requestAndResponseReadBackFromWrappedData() throws Exception {
        ZVPMediaProcessing sent = ZVPMediaProcessing.convertToMediaProcessing(request().toString());
        sent.doMandatoryParamCheck();
        assertEquals("mp-1", sent.getMediaProcessingId());
        assertEquals("file_conversion", sent.getModule());
        assertEquals("mov", sent.getInputFileFormat());
        assertEquals(1048576L, sent.getInputFileSize());
        assertEquals(1048576L, sent.getInputFileMeta().getFileSize());
        assertEquals("uploads", sent.getInputFileMeta().getBucketName());
        assertTrue(sent.isUltraFastEnabled());
        assertEquals(1, sent.getMediaProcessingOutputSet().size());
        ZVPMediaProcessingOutput out = sent.getMediaProcessingOutput(FORMAT);
        assertEquals("mp4", out.getFileFormat());
        assertEquals("aac", out.getAudioCodec());
        assertEquals("h264", out.getVideoCodec());
        assertEquals("720p", out.getResolution());
        assertEquals("org-9", out.getOutputFileMeta().getOrgId());

        ZVPMediaProcessingResponse response = new ZVPMediaProcessingResponse(sent.getMediaProcessingId(), ZVPMediaProcessingConstants.MODULE_FILE_CONVERSION);
        response.setJobStatus(ZVPMediaProcessingConstants.COMPLETED);
        response.setProgress(100);
        response.setDuration(42);
        response.setInputStatus(ZVPMediaProcessingConstants.INPUT_TRANSFERRED);
        response.addMediaProcessingOutputDetails(out);
        response.setOutputStatus("mp4", ZVPMediaProcessingConstants.COMPLETED);
        response.setOutputFileSize("mp4", 5000L);
        assertEquals("success", response.doMandatoryParamCheck(ZVPMediaProcessingResponse.COMPLETE_RESPONSE));

        ZVPMediaProcessingResponse received = ZVPMediaProcessingResponse.convertToMediaProcessingResponse(response.toString());
        assertEquals("mp-1", received.getMediaProcessingId());
        assertEquals("COMPLETED", received.getJobStatus());
        assertEquals(100, received.getProgress());
        assertEquals(42, received.getDuration());
        assertEquals("INPUT_TRANSFERRED", received.getInputStatus());
        assertEquals("COMPLETED", received.getOutputStatus("mp4"));
        assertEquals(5000L, received.getOutputFileSize("mp4"));
        assertEquals(5000L, received.getMediaProcessingOutput("mp4").getFileSize());
        assertEquals("/out/talk.mp4", received.getMediaProcessingOutput("mp4").getOutputFileMeta().getFilePath());
        assertEquals("success", received.doMandatoryParamCheck(ZVPMediaProcessingResponse.COMPLETE_RESPONSE));
        assertEquals("[error_code, error_message, error_info]", received.doMandatoryParamCheck(ZVPMediaProcessingResponse.FAILURE_RESPONSE));
    }

    @Test
    void incompleteOrForbiddenRequestsAreRefused() throws Exception {
        ZVPMediaProcessingFileMeta noBucket = ZVPMediaProcessingFileMeta.convertToMediaProcessingFileMeta("{\"type\":\"Stratus\",\"filepath\":\"/x\"}");
        assertThrows(ZVPException.class, noBucket::doMandatoryParamCheck);

        ZVPMediaProcessing mp = request();
        // HLS outputs may not go to Stratus storage
        ZVPMediaProcessingFileMeta stratusOut = ZVPMediaProcessingFileMeta.getFileConversionOutputFileMeta(
                ZVPMediaProcessingConstants.STORAGE_TYPE_STRATUS, "uploads", "/out/hls");
        assertThrows(ZVPException.class, () -> mp.addMediaProcessingOutput(new ZVPMediaFormat("hlsvod", null, null, null), stratusOut));
        assertThrows(ZVPException.class, () -> mp.addMediaProcessingOutput(new ZVPMediaFormat(null, "aac", null, null), stratusOut));

        ZVPMediaProcessingFileMeta input = ZVPMediaProcessingFileMeta.getFileConversionInputFileMeta(
                ZVPMediaProcessingConstants.STORAGE_TYPE_STRATUS, "mov", 10L, "uploads", "/in/a.mov");
        ZVPMediaProcessing noOutputs = new ZVPMediaProcessing("mp-2", ZVPMediaProcessingConstants.MODULE_FILE_CONVERSION, input);
        assertThrows(ZVPException.class, () -> ZVPMediaProcessing.convertToMediaProcessing(noOutputs.toString()).doMandatoryParamCheck());
    }
}
