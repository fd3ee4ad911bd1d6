<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Uploader - Collections</title>
</head>
<body>
<h1>Collections</h1>

<c:choose>
  <c:when test="${not empty collectionList}">
    <ul>
      <c:forEach var="coll" items="${collectionList}">
        <li><a href="${ctx}/collection/${fn:escapeXml(coll.collectionIdString)}"><c:out value="${coll.collectionName}"/></a></li>
      </c:forEach>
    </ul>
  </c:when>
  <c:when test="${not empty error}">
    <p><strong><c:out value="${error}"/></strong></p>
    <c:if test="${not empty redirectUrl}">
      <p><a href="${fn:escapeXml(redirectUrl)}"><c:out value="${redirectUrl}"/></a></p>
    </c:if>
  </c:when>
  <c:otherwise>
    <p>No collections to show. <a href="${ctx}/collections.htm">Show my collections</a></p>
  </c:otherwise>
</c:choose>

<p><a href="${ctx}/logout.htm">Log out</a></p>
</body>
</html>
