<% response.sendRedirect(request.getContextPath() + "/faces/main.jsp"); %>
