<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Uploader - Log in</title>
</head>
<body>
<h1>Log in</h1>

<%-- "error" is a model attribute or a request attribute; both live in request scope. --%>
<c:if test="${not empty requestScope.error}">
  <p><strong><c:out value="${requestScope.error}"/></strong></p>
</c:if>

<c:choose>
  <c:when test="${uploaderAccessDenied}">
    <p>This account may not use the uploader.</p>
    <p><a href="${ctx}/logout.htm">Log out</a></p>
  </c:when>
  <c:otherwise>
    <form method="post" action="${ctx}/login.htm">
      <p><label>Username <input type="text" name="username" autocomplete="username" required autofocus></label></p>
      <p><label>Password <input type="password" name="password" autocomplete="current-password" required></label></p>
      <p><button type="submit">Log in</button></p>
    </form>
  </c:otherwise>
</c:choose>
</body>
</html>
