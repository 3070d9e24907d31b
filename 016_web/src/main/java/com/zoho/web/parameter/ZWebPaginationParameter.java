/*
 * Turns a pagination JSON description into the query parameters, or the next-page property path,
 * needed for the first request of a paginated call. setFirstPageParameter checks the requested
 * request count against the configured maximum before adding anything, then appends rows in the
 * five-slot Object[] layout that ZWebURLParameter.getURLParamListAsObjectArray reads.
 */
package com.zoho.web.parameter;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZWebPaginationParameter {
    
    public String nextPagePath;
    JSONObject paginationDet;
    /**
     * Upper bound for NUMBEROFREQUEST; a count equal to it is allowed, only a larger one throws.
     */
    int getMaxReqCountForPagination;
    
    public ZWebPaginationParameter(JSONObject paginationDet,int getMaxReqCountForPagination,String nextPagePath){
        this.paginationDet=paginationDet;
        this.getMaxReqCountForPagination=getMaxReqCountForPagination;
        this.nextPagePath=nextPagePath;
    }
    
    
    public void setFirstPageParameter(List<Object[]> additionalParams) throws JSONException{
    Object[] paramDetails=new Object[5];
    if (paginationDet != null) {
        int paginationType = paginationDet.getInt("TYPE");
        // A missing NUMBEROFREQUEST counts as 0, which passes the check whenever the maximum is
        // not negative.
        int userReqCount = (!paginationDet.has("NUMBEROFREQUEST")) ? 0 : paginationDet.getInt("NUMBEROFREQUEST");
        checkAndThrowMaxRequestCountExceeded(userReqCount);
        // Type 0 adds one page-number row, type 1 adds an offset row and a limit row, type 2 only
        // stores URLPROPERTYPATH in nextPagePath, and any other type adds nothing; a required key
        // missing for the chosen type makes getInt or getString throw JSONException.
        switch (paginationType) {
            case 0: {
                //set parameter => <pagination.pageparametername,pagination.initialvalue>
                paramDetails[0]=paginationDet.getString("PAGEPARAMETERNAME");
                paramDetails[1]=paginationDet.getInt("INITIALVALUE");
                // Slots are name, value, "QUERY", URLMETHOD and dynamic type "0";
                // getURLParamListAsObjectArray ignores slot 3 and takes the method from its own
                // argument.
                paramDetails[2]="QUERY";
                paramDetails[3]=paginationDet.getInt("URLMETHOD");
                paramDetails[4]="0";
                additionalParams.add(paramDetails);
                break;
            }
            case 1: {
                //set parameter => <pagination.offsetparametername,pagination.initialvalue> <pagination.limitparametername,pagination.limitparametervalue>
                paramDetails[0]=paginationDet.getString("OFFSETPARAMETERNAME");
                paramDetails[1]=paginationDet.getInt("INITIALVALUE");
                paramDetails[2]="QUERY";
                paramDetails[3]=paginationDet.getInt("URLMETHOD");
                paramDetails[4]="0";
                additionalParams.add(paramDetails);
                
               // A second array is needed because the first is already in the list; reusing it
               // would overwrite the offset row.
               Object[] paramDetails2=new Object[5];
               paramDetails2[0]=paginationDet.getString("LIMITPARAMETERNAME");
               paramDetails2[1]=paginationDet.getInt("LIMITPARAMETERVALUE");
               paramDetails2[2]="QUERY";
               paramDetails2[3]=paginationDet.getInt("URLMETHOD");
               paramDetails2[4]="0";
               additionalParams.add(paramDetails2);
                break;
            }
            case 2: {
                nextPagePath=paginationDet.getString("URLPROPERTYPATH");
                break;
            }
        }
    }
    }
    
    private void checkAndThrowMaxRequestCountExceeded(int userReqCount) {
        if (userReqCount > this.getMaxReqCountForPagination) {
            throw new ZWebConnectorException(ZWebConnectorError.PAGINATION_REQUEST_COUNT_EXCEEDED, new Object[]
            {
                userReqCount
            }, null, new Object[]
            {
                null
            });
        }
    }
}
