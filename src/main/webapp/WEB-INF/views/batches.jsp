<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="batchUrl" value="${ctx}/batch/${fn:escapeXml(batchId)}"/>
<%-- c:url with context="/" keeps the value as given (already starting with ctx) and only adds the encoded parameters. --%>
<c:url var="applyLinksUrl" value="${ctx}/apply/links/batch/${batchId}" context="/">
  <c:param name="collectionId" value="${collectionId}"/>
</c:url>
<c:url var="mappingUploadUrl" value="${ctx}/file/upload/mappings/${batchId}" context="/">
  <c:param name="collectionId" value="${collectionId}"/>
</c:url>
<%-- The display field keys joined by commas. --%>
<c:set var="displayFieldsString" value=""/>
<c:forEach var="field" items="${displayFields}" varStatus="st">
  <c:set var="displayFieldsString" value="${displayFieldsString}${st.first ? '' : ','}${field}"/>
</c:forEach>
<%-- Settings the controller does not put in the model: use a model value if present, else the session value. --%>
<c:set var="refImageOption" value="${not empty referenceImageOption ? referenceImageOption : sessionScope.UPLOADER_REFERENCE_IMAGE_OPTION}"/>
<c:set var="authority" value="${not empty currentAuthority ? currentAuthority : sessionScope.UPLOADER_CURRENT_AUTHORITY}"/>
<c:set var="labelDetection" value="${not empty labelDetectionEnabled ? labelDetectionEnabled : sessionScope.UPLOADER_LABEL_DETECTION_ENABLED}"/>
<c:set var="textDetection" value="${not empty textDetectionEnabled ? textDetectionEnabled : sessionScope.UPLOADER_TEXT_DETECTION_ENABLED}"/>
<c:set var="landmarkDetection" value="${not empty landmarkDetectionEnabled ? landmarkDetectionEnabled : sessionScope.UPLOADER_LANDMARK_DETECTION_ENABLED}"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Uploader - <c:out value="${thisBatch.batchName}"/></title>
<script>
  // Send a DELETE, then go to the path the JSON answer names (e.g. "/uploader/batch/12") or reload.
  function sendDelete(url, question) {
    if (!confirm(question)) { return; }
    fetch(url, { method: 'DELETE', credentials: 'same-origin' })
      .then(function (r) {
        if (!r.ok) { throw new Error('HTTP ' + r.status); }
        return r.text();
      })
      .then(function (text) {
        var target = text;
        try { target = JSON.parse(text); } catch (e) { /* not JSON */ }
        if (typeof target === 'string' && target.charAt(0) === '/' && target.charAt(1) !== '/') {
          location.href = target;
        } else {
          location.reload();
        }
      })
      .catch(function (err) { alert('Delete failed: ' + err.message); });
  }
</script>
</head>
<body>
<h1>Collection: <c:out value="${collectionName}"/> (<c:out value="${collectionId}"/>)</h1>
<p><a href="${ctx}/collections.htm">All collections</a> | <a href="${ctx}/logout.htm">Log out</a></p>

<h2>Collections</h2>
<ul>
  <c:forEach var="coll" items="${collectionList}">
    <li><a href="${ctx}/collection/${fn:escapeXml(coll.collectionIdString)}"><c:out value="${coll.collectionName}"/></a></li>
  </c:forEach>
</ul>

<h2>Batches</h2>
<p><a href="${ctx}/batch/create">New batch</a></p>
<ul>
  <c:forEach var="b" items="${batchList}">
    <li><a href="${ctx}/batch/${fn:escapeXml(b.batchId)}"><c:out value="${b.batchName}"/></a>
      (<c:out value="${b.batchId}"/>)<c:if test="${b.batchId == batchId}"> - this batch</c:if></li>
  </c:forEach>
</ul>

<h2>Batch: <c:out value="${thisBatch.batchName}"/> (<c:out value="${batchId}"/>)</h2>

<form method="post" action="${ctx}/batch/edit/name/${fn:escapeXml(batchId)}">
  <label>Batch name <input type="text" name="batchName" value="${fn:escapeXml(thisBatch.batchName)}" required></label>
  <button type="submit">Rename</button>
</form>

<p>
  <label>Delete
    <select id="deleteTarget">
      <option value="batch">batch</option>
      <option value="all">all</option>
    </select>
  </label>
  <button type="button" data-url="${batchUrl}"
          onclick="sendDelete(this.getAttribute('data-url') + '?deleteTarget=' + encodeURIComponent(document.getElementById('deleteTarget').value), 'Delete this batch?')">Delete batch</button>
</p>

<p>
  Batch elements: <c:out value="${batchElementCount}"/> |
  Processed media: <c:out value="${processedMediaCount}"/> |
  Records: <c:out value="${recordCount}"/> |
  Items in queue: <c:out value="${queuedItemCount}"/>
</p>

<p>
  <a href="${ctx}/template/get/${fn:escapeXml(batchId)}">Template</a> |
  <a href="${fn:escapeXml(applyLinksUrl)}">Apply links</a> |
  <a href="${ctx}/file/upload/data/log/collectionId/${fn:escapeXml(collectionId)}/batchId/${fn:escapeXml(batchId)}">Data import log</a>
</p>

<h3>Upload files</h3>
<p>Allowed file extensions: <c:out value="${allowedFileExtensions}" default="(any)"/></p>
<form method="post" action="${ctx}/upload" enctype="multipart/form-data">
  <input type="hidden" name="batchId" value="${fn:escapeXml(batchId)}">
  <input type="hidden" name="collectionId" value="${fn:escapeXml(collectionId)}">
  <p><label>Files <input type="file" name="files" multiple required></label></p>
  <p><label>Mapping record id (optional) <input type="text" name="mappingRecordId"></label></p>
  <p><label>Source media id (optional) <input type="text" name="srcMediaId"></label></p>
  <p><button type="submit">Upload</button></p>
</form>

<h3>Mapping file</h3>
<form method="post" action="${fn:escapeXml(mappingUploadUrl)}" enctype="multipart/form-data">
  <label>File <input type="file" name="file" required></label>
  <button type="submit">Upload mapping file</button>
</form>

<h3>Settings</h3>
<form id="settingsForm" method="post" action="${ctx}/batch/settings">
  <p><label>Auto-enable media
    <select name="autoEnableMedia">
      <option value="true"<c:if test="${autoEnableMedia}"> selected</c:if>>true</option>
      <option value="false"<c:if test="${not autoEnableMedia}"> selected</c:if>>false</option>
    </select></label></p>
  <p><label>Auto-enable records
    <select name="autoEnableRecord">
      <option value="true"<c:if test="${autoEnableRecord}"> selected</c:if>>true</option>
      <option value="false"<c:if test="${not autoEnableRecord}"> selected</c:if>>false</option>
    </select></label></p>
  <p><label>Auto-link field
    <select name="autoLinkField">
      <option value=""></option>
      <c:forEach var="cf" items="${collectionFields}">
        <option value="${fn:escapeXml(cf.key)}"<c:if test="${cf.key == autoLinkField}"> selected</c:if>><c:out value="${cf.value}"/></option>
      </c:forEach>
    </select></label></p>
  <p><label>Auto-link option
    <select name="autoLinkOption">
      <option value="1"<c:if test="${autoLinkOption == 1}"> selected</c:if>>unlinked media</option>
      <option value="2"<c:if test="${autoLinkOption == 2}"> selected</c:if>>any media</option>
      <option value="3"<c:if test="${autoLinkOption == 3}"> selected</c:if>>this batch's media</option>
    </select></label></p>
  <p><label>Display fields (comma-separated field keys)
    <input type="text" name="displayFields" value="${fn:escapeXml(displayFieldsString)}"></label></p>
  <p><label><input type="checkbox" name="uploadSource" value="true"<c:if test="${uploadSource}"> checked</c:if>> Upload source</label></p>
  <p><label>Reference image
    <select name="referenceImageOption">
      <option value="0"<c:if test="${empty refImageOption or refImageOption == 0}"> selected</c:if>>none</option>
      <option value="1"<c:if test="${refImageOption == 1}"> selected</c:if>>misc in batch</option>
      <option value="2"<c:if test="${refImageOption == 2}"> selected</c:if>>misc in collection</option>
    </select></label></p>
  <p><label>Authority <input type="text" name="currentAuthority" value="${fn:escapeXml(authority)}"></label></p>
  <p><label><input type="checkbox" name="labelDetectionEnabled" value="true"<c:if test="${labelDetection}"> checked</c:if>> Label detection</label></p>
  <p><label><input type="checkbox" name="textDetectionEnabled" value="true"<c:if test="${textDetection}"> checked</c:if>> Text detection</label></p>
  <p><label><input type="checkbox" name="landmarkDetectionEnabled" value="true"<c:if test="${landmarkDetection}"> checked</c:if>> Landmark detection</label></p>
  <p><button type="submit">Save settings</button></p>
</form>
<script>
  // The settings handler answers an empty 200: post the form in the background, then reload.
  document.getElementById('settingsForm').addEventListener('submit', function (e) {
    e.preventDefault();
    fetch(this.action, { method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(this)) })
      .then(function (r) {
        if (!r.ok) { throw new Error('HTTP ' + r.status); }
        location.reload();
      })
      .catch(function (err) { alert('Saving settings failed: ' + err.message); });
  });
</script>

<h3>Batch elements</h3>
<table border="1">
  <tr><th>Element id</th><th>Source file</th><th>Status</th></tr>
  <c:forEach var="el" items="${thisBatch.batchElements}">
    <tr>
      <td><c:out value="${el.batchElementId}"/></td>
      <td><c:out value="${el.srcFileName}"/></td>
      <td><c:out value="${el.elementStatus}"/></td>
    </tr>
  </c:forEach>
</table>

<h3>Queued elements</h3>
<ul>
  <c:forEach var="el" items="${queuedElements}">
    <li><c:out value="${el.srcFileName}"/> (<c:out value="${el.batchElementId}"/>)</li>
  </c:forEach>
</ul>

<h3>Incomplete elements</h3>
<ul>
  <c:forEach var="el" items="${incompleteElements}">
    <li><c:out value="${el.srcFileName}"/> (<c:out value="${el.batchElementId}"/>)
      <button type="button" data-url="${batchUrl}/element/${fn:escapeXml(el.batchElementId)}"
              onclick="sendDelete(this.getAttribute('data-url'), 'Delete this element?')">Delete</button></li>
  </c:forEach>
</ul>

<h3>Records</h3>
<table border="1">
  <tr>
    <th>Thumbnail</th><th>File name</th><th>Id</th><th>Media id</th><th>Record id</th>
    <c:forEach var="field" items="${displayFields}">
      <th><c:out value="${displayFieldsMap[field]}" default="${field}"/></th>
    </c:forEach>
    <th>Actions</th>
  </tr>
  <c:forEach var="record" items="${recordList}">
    <tr>
      <td><c:if test="${not empty record.media.urlSize0}"><img src="${fn:escapeXml(record.media.urlSize0)}" alt="" width="64"></c:if></td>
      <td><c:out value="${record.media.fileName}"/></td>
      <td><c:out value="${record.id}"/></td>
      <td><c:out value="${record.mediaId}"/></td>
      <td><c:out value="${record.recordId}"/></td>
      <c:forEach var="field" items="${displayFields}">
        <td><c:out value="${record.fieldValueMap[field]}"/></td>
      </c:forEach>
      <td>
        <c:if test="${record.mediaId > 0}">
          <a href="${ctx}/metadata/${fn:escapeXml(record.mediaId)}">Metadata</a>
          <button type="button" data-url="${ctx}/media/${fn:escapeXml(record.mediaId)}/batch/${fn:escapeXml(batchId)}"
                  onclick="sendDelete(this.getAttribute('data-url'), 'Delete this media?')">Delete media</button>
        </c:if>
        <c:if test="${not empty record.recordId}">
          <a href="${ctx}/get/record/${fn:escapeXml(record.recordId)}">Record</a>
          <button type="button" data-url="${ctx}/record/${fn:escapeXml(record.recordId)}/batch/${fn:escapeXml(batchId)}"
                  onclick="sendDelete(this.getAttribute('data-url'), 'Delete this record?')">Delete record</button>
        </c:if>
      </td>
    </tr>
  </c:forEach>
</table>

<p><a href="${ctx}/logout.htm">Log out</a></p>
</body>
</html>
