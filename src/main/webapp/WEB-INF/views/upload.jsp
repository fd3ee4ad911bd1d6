<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Uploader - Upload files</title>
</head>
<body>
<h1>Upload files</h1>
<p>Batch <c:out value="${batchId}"/>, collection <c:out value="${collectionId}"/></p>

<%-- The server answers JSON; a plain submit shows it. --%>
<form method="post" action="${ctx}/upload" enctype="multipart/form-data">
  <input type="hidden" name="batchId" value="${fn:escapeXml(batchId)}">
  <input type="hidden" name="collectionId" value="${fn:escapeXml(collectionId)}">
  <p><label>Files <input type="file" name="files" multiple required></label></p>
  <p><label>Mapping record id (optional) <input type="text" name="mappingRecordId"></label></p>
  <p><label>Source media id (optional) <input type="text" name="srcMediaId"></label></p>
  <p><button type="submit">Upload</button></p>
</form>

<c:if test="${not empty batchId}">
  <p><a href="${ctx}/batch/${fn:escapeXml(batchId)}">Back to the batch</a></p>
</c:if>
<p><a href="${ctx}/collections.htm">Collections</a> | <a href="${ctx}/logout.htm">Log out</a></p>
</body>
</html>
